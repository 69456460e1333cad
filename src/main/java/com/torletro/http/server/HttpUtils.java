/*
 * Static helpers for URL strings and a blocking HTTP GET through the Apache HttpClient. They rely
 * on plain string checks of the scheme and slashes, not on full URL parsing.
 */
package com.torletro.http.server;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	public interface HttpUtilsCallback {
		public void Execute();
	}
	
	public static String AppendParamToUrl(String url, String key, String val) {
		String retUrl = url;
		if (key != null && key.length() > 0) {
			if (url.indexOf('?') < 0) {
				retUrl += "?";
			}
			else {
				retUrl += "&";
			}
			if (val != null && val.length() > 0) {
				retUrl += key + "=" + val;
			}
			else {
				retUrl += key;
			}
		}
		return retUrl;
	}
	
	public static String GetHttpString(String url) 
				throws ClientProtocolException, IOException, ParserConfigurationException {
		HttpClient hc = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		try {
			org.apache.http.HttpResponse resp = hc.execute(get);
			String strRet = "";
			// Any status other than 200 yields an empty string, the same as an empty 200 body.
			if (resp.getStatusLine().getStatusCode() == 200) {
				strRet = EntityUtils.toString(resp.getEntity());
			}
			
			return strRet;
		} finally {
			hc.getConnectionManager().shutdown(); // lets the connection go, whatever the status
		}
	}
	
	public static boolean ValidateUrl(String url) {
		String strRetUrl = url.toLowerCase(Locale.ENGLISH);
		return (strRetUrl.indexOf("http://") >= 0
	    			|| strRetUrl.indexOf("https://") >= 0)
	    	&& strRetUrl.indexOf('/', 8) >= 0;
	}
	
	public static String[] getHostAddress(String url) {
		String[] ss = new String[2];
		String s = url;
		if (s == null || s.length() == 0) {
			return null;
		}
		s = s.toLowerCase(Locale.ENGLISH);
		int nPos;
		if (s.indexOf("http://") == 0) { nPos =  7; }
		else if (s.indexOf("https://") == 0) { nPos = 8; }
		else { nPos = 0; }
		int nPos2 = s.indexOf('/', nPos);
		if (nPos2 < 0) {
			nPos2 = s.length();
		}
		ss[0] = s.substring(nPos , nPos2);
		// split off the port, defaulting to 443 for https and 80 otherwise
		nPos = ss[0].indexOf(':');
		if (nPos >= 0) {
			ss[1] = ss[0].substring(nPos + 1);
			ss[0] = ss[0].substring(0, nPos);
		} else {
			ss[1] = s.indexOf("https://") == 0 ? "443" : "80";
		}
		
		return ss;
	}
	
	public static String completeUrl(String host, String uri) throws Exception {
		String strRetUrl = uri.toLowerCase(Locale.ENGLISH);
        if (strRetUrl.indexOf("http://") >= 0 || strRetUrl.indexOf("https://") >= 0) {
            strRetUrl = uri; // already complete: as given, not lower-cased
        }
        else {
	        if (host.length() == 0) 
	        	throw new Exception("Target host is not given");
	        // Unlike the test on uri, this one is case-sensitive.
	        if (host.indexOf("http://") < 0 && host.indexOf("https://") < 0) 
	        	throw new Exception("Target host is not valid");
	        if (host.indexOf('/', 8) >= 0 && uri.indexOf('/') == 0) {
	            strRetUrl = host + uri.substring(1);
	        }
	        else if (host.indexOf('/', 8) < 0 && uri.indexOf('/') != 0) {
	            strRetUrl = host + "/" + uri;
	        }
	        else strRetUrl = host + uri;
        }
        return strRetUrl;
	}
}
