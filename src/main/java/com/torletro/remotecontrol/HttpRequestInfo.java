/*
 * Holds an HTTP connection together with its response code, and reads the response body as text
 * when asked.
 */
package com.torletro.remotecontrol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * <b>HttpRequestInfo</b>
 * <p>
 * HufRemoteControl Http Request Result structure
 */
public class HttpRequestInfo {
	public HttpURLConnection mHttpUrlConnection;
	public int mResponseCode;

	
	HttpRequestInfo(HttpURLConnection httpUrlConnection, int responseCode) {
		mHttpUrlConnection = httpUrlConnection;
		mResponseCode = responseCode;
	}
	
	public int getResponseCode() {
		return mResponseCode;
	}
	
	public String getResultString() {
		String result = "";
		if (mHttpUrlConnection != null) {
			StringBuffer strBuff = new StringBuffer();
			try {
				InputStreamReader isr = new InputStreamReader(
						(InputStream) mHttpUrlConnection.getContent());
				BufferedReader buff = new BufferedReader(isr);
				String inputLine = "";
				// Lines are joined with no separator, because readLine drops line endings. On an
				// IOException the trace is printed and the text read so far is returned. A null
				// connection gives an empty string.
				while ((inputLine = buff.readLine()) != null) {
					strBuff.append(inputLine);
				}
				buff.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			result = strBuff.toString();
		}
		return result;
	}
}
