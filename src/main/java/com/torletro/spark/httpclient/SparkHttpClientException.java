/*
 * Checked exception for SparkHttpClient failures. getErrorCode holds either the server's HTTP
 * status (408 for a socket timeout) or one of the three local codes below.
 */
package com.torletro.spark.httpclient;

public class SparkHttpClientException extends Exception {
    public static final int ERROR_RESPONSE_FORMAT_CONVERSION = 480;
    public static final int ERROR_NETWORK_UNREACHABLE        = 490;
    public static final int ERROR_IO                         = 491;
    
    
    protected int mErrorCode;
    
    
    public SparkHttpClientException(int httpError, String exceptionMessage) {
        super(exceptionMessage);
        
        mErrorCode = httpError;
    }
    
    public int getErrorCode() {
       return mErrorCode;
    }
}
