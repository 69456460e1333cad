/*
 * Static helpers that build REST URLs and send HTTP requests through Apache HttpClient, returning
 * the body as a String or as an InputStream. Every public send method goes through
 * sendTextRequestForStringContent or sendTextRequestForStreamContent, and both of those call
 * sendTextRequest. sendTextRequest picks POST when there is non-empty content and GET otherwise,
 * and turns a non-200 status or a network failure into SparkHttpClientException. The two wrappers
 * rethrow those unchanged and map any other failure, including converting the body, to
 * ERROR_RESPONSE_FORMAT_CONVERSION. No state is kept between calls, since each request builds its
 * own client.
 */
package com.torletro.spark.httpclient;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SparkHttpClient {
    private static final String DEBUG_TAG = "SparkHttpClient";
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds, whenever a caller
     * passes none.
     */
    private static final int DEFAULT_HTTP_TIMEOUT = 30000; // 30 seconds

    /**
     * Generates a HTTP GET URL string for Spark Server REST API
     * 
     * @param serverAddress The address of the User account server, with port appended like "192.168.5.12:8080"
     * @param restURI       Redirect to the resource, example: /Vds/v1/deviceAuth
     * @param paramArgs     Arguments and their values that will be appended in the URL.
     * @return              Encoded URL strings, example: "http://192.168.5.12:8080/Vds/v1/deviceAuth?arg1=val1&arg2=val2"
    */
    public static String generateRestURL(String serverAddress, String restURI, HashMap<String, String> paramArgs) {
        String restURL;

        // Check server address header
        if (serverAddress.startsWith("http://")) {
            restURL = serverAddress;
        }
        else {
            restURL = "http://" + serverAddress;
        }
        
        if (restURL.endsWith("/")) {
            restURL = restURL.substring(0, restURL.length() - 1);
        }
        
        // Check REST URI:
        restURL += restURI.startsWith("/") ? "" : "/";
        
        restURL += restURI;
        // A '?' is added only when there are parameters, so an empty map leaves the URL ending at
        // the URI. Parameters follow HashMap iteration order, which is not defined.
        restURL += paramArgs.size() > 0 ? "?" : "";

        // Append the parameters that will be set to the account server
        Set<Entry<String, String>> paramMapEntrySet = paramArgs.entrySet();
        
        for (Entry<String, String> paramMapEntry : paramMapEntrySet) {
            String paramName = paramMapEntry.getKey();
            String paramValue = paramMapEntry.getValue();

            try {
                // has any argument already? We need to add '&' to argument list if yes
                restURL += restURL.endsWith("?") ? "" : "&";

                // Use URLEncoder to encode the parameter name and value just in case of any special characters
                restURL += URLEncoder.encode(paramName, "utf-8") + "=" + URLEncoder.encode(paramValue, "utf-8");
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.d(DEBUG_TAG, e.getMessage());
            }
        }

        Log.d(DEBUG_TAG, "generateRestURL: " + restURL);

        return restURL;
    }
    
    
    
    /**
     * The GET helpers differ only in the form of the result and in the timeout. They pass null
     * content, which sendTextRequest reads as a GET, and they pass no headers.
     */
    public static String sendGetRequest(String url) throws SparkHttpClientException {
        return sendTextRequestForStringContent(url, null, null, DEFAULT_HTTP_TIMEOUT);
    }
    
    public static InputStream sendGetRequestForStreamContent(String url) throws SparkHttpClientException {
        return sendTextRequestForStreamContent(url, null, null, DEFAULT_HTTP_TIMEOUT);
    }
    
    public static String sendGetRequest(String url, int timeout) throws SparkHttpClientException {
        return sendTextRequestForStringContent(url, null, null, timeout);
    }
    
    public static InputStream sendGetRequestForStreamContent(String url, int timeout) throws SparkHttpClientException {
        return sendTextRequestForStreamContent(url, null, null, timeout);
    }
    
    
    /**
     * A null or empty content makes these POST helpers send a GET instead. Any headers are then
     * dropped, because sendTextRequest adds headers only to a POST.
     */
    public static String sendPostRequest(String url, String content) throws SparkHttpClientException {
        return sendTextRequestForStringContent(url, content, null, DEFAULT_HTTP_TIMEOUT);
    }
    
    public static InputStream sendPostRequestForStreamContent(String url, String content) throws SparkHttpClientException {
        return sendTextRequestForStreamContent(url, content, null, DEFAULT_HTTP_TIMEOUT);
    }
    
    public static String sendPostRequest(String url, String content, HashMap<String, String> headers) throws SparkHttpClientException {
        return sendTextRequestForStringContent(url, content, headers, DEFAULT_HTTP_TIMEOUT);
    }
    
    public static InputStream sendPostRequestForStreamContent(String url, String content, HashMap<String, String> headers) throws SparkHttpClientException {
        return sendTextRequestForStreamContent(url, content, headers, DEFAULT_HTTP_TIMEOUT);
    }
    
    
    public static String sendPostRequest(String url, String content, int timeout) throws SparkHttpClientException {
        return sendTextRequestForStringContent(url, content, null, timeout);
    }
    
    public static InputStream sendPostRequestForStreamContent(String url, String content, int timeout) throws SparkHttpClientException {
        return sendTextRequestForStreamContent(url, content, null, timeout);
    }
    
    
    public static String sendPostRequest(String url, String content, Map<String, String> headers, int timeout) throws SparkHttpClientException {
        return sendTextRequestForStringContent(url, content, headers, timeout);
    }
    
    public static InputStream sendPostRequestForStreamContent(String url, String content, Map<String, String> headers, int timeout) throws SparkHttpClientException {
        return sendTextRequestForStreamContent(url, content, headers, timeout);
    }
    
    
    
    
    
    /**
     * The returned stream is the live response body, and the caller owns it until it is read and
     * closed. An IOException from getContent, or an unchecked exception such as the
     * IllegalArgumentException a malformed URL raises in the HttpGet or HttpPost constructor,
     * becomes error code 480.
     */
    protected static InputStream sendTextRequestForStreamContent(String url, String content, Map<String, String> headers, int timeout) throws SparkHttpClientException {
        try {
            return sendTextRequest(url, content, headers, timeout).getContent();
        }
        catch (SparkHttpClientException e) { // Caught exceptions that already thrown
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d(DEBUG_TAG, "sendTextRequestForStreamContent failed: " + e.getMessage());
            throw new SparkHttpClientException(SparkHttpClientException.ERROR_RESPONSE_FORMAT_CONVERSION, e.getMessage());
        }
    }
    
    
    
    /**
     * Sends a POST request with HTTP headers, which is an extended version of basic POST request: sendPostRequest(...)
     * 
     * @param url   Requested URL for this HTTP POST request
     * @param content   Plain-text content to be transfered, or just a null if only HTTP GET is wanted
     * @param headers   Extended HTTP headers for the POST request
     * @param timeout   Connection and socket timeout in milliseconds
     * @return   Response content in plain-text format.
     * @throws SparkHttpClientException
     */
    protected static String sendTextRequestForStringContent(String url, String content, Map<String, String> headers, int timeout) throws SparkHttpClientException {
        try {
            HttpEntity respEntity = sendTextRequest(url, content, headers, timeout);
            // EntityUtils.toString reads the whole body into memory, using the charset from the
            // response's Content-Type.
            return EntityUtils.toString(respEntity);
        }
        catch (SparkHttpClientException e) { // Caught exceptions that already thrown
            // Without this catch, the generic Exception branch below would relabel a 404 from
            // sendTextRequest as 480.
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d(DEBUG_TAG, "sendTextRequestForStringContent failed: " + e.getMessage());
            throw new SparkHttpClientException(SparkHttpClientException.ERROR_RESPONSE_FORMAT_CONVERSION, e.getMessage());
        }
    }
    

    /**
     * Returns the entity only for status 200. Any other status, 201 and 204 included, throws with
     * the status itself as the error code and an empty message, after the body is consumed.
     * Example: a server 404 gives getErrorCode() == 404.
     */
    protected static HttpEntity sendTextRequest(String url, String content, Map<String, String> headers, int timeout) throws SparkHttpClientException {
        Log.d(DEBUG_TAG, "sendTextRequest, timeout: " + timeout);

        HttpResponse httpResponse = null;
        final HttpParams httpParameters = new BasicHttpParams();
        // HttpConnectionParams treats 0 as no timeout. The same value bounds both the connect and
        // every wait for data.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);
        
        // A new client is built per call, so nothing is pooled or shared between requests.
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        
        try {
           
            // Empty content counts as no content, which is how every GET helper reaches the branch
            // below.
            if (content != null && content.length() != 0) {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(new StringEntity(content, "UTF-8"));
                
                if (headers != null) {
                    Set<Entry<String, String>> paramMapEntrySet = headers.entrySet();
                    
                    for (Entry<String, String> paramMapEntry : paramMapEntrySet) {
                        String headerName = paramMapEntry.getKey();
                        String headerValue = paramMapEntry.getValue();
                        
                        // addHeader appends rather than replaces, so a name already set on the
                        // request is sent twice.
                        httpPost.addHeader(headerName, headerValue);
                    }
                }
                
                httpResponse = httpClient.execute(httpPost);
            }
            else {
                HttpGet httpget = new HttpGet(url);
                httpResponse = httpClient.execute(httpget);
            }

            int respCode = httpResponse.getStatusLine().getStatusCode();
            if (respCode != HttpStatus.SC_OK) {
                Log.e(DEBUG_TAG, "url = " + url + " status code = " + respCode);
                if (httpResponse.getEntity() != null) {
                    httpResponse.getEntity().consumeContent(); // lets the connection go
                }
                throw new SparkHttpClientException(respCode, "");
            }           

            return httpResponse.getEntity();
        }
        catch (SparkHttpClientException e) { // Caught exceptions that already thrown
            throw e;
        }
        catch (SocketTimeoutException e) {
            e.printStackTrace();
            Log.d(DEBUG_TAG, "sendTextRequest failed: " + e.getMessage());
            throw new SparkHttpClientException(HttpStatus.SC_REQUEST_TIMEOUT, e.getMessage());
        }
        catch (SocketException e) {
            e.printStackTrace();
            Log.d(DEBUG_TAG, "sendTextRequest failed: " + e.getMessage());
            throw new SparkHttpClientException(SparkHttpClientException.ERROR_NETWORK_UNREACHABLE, e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.d(DEBUG_TAG, "sendTextRequest failed: " + e.getMessage());
            throw new SparkHttpClientException(SparkHttpClientException.ERROR_IO, e.getMessage());
        }
    }
    
    
}
