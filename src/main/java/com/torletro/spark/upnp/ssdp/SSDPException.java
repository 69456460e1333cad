/*
 * Checked exception for SSDP failures that carries the raising class's tag and an SSDPErrorCode;
 * the two-argument form uses SSDPErrorCode.UNKNOWN.
 */
package com.torletro.spark.upnp.ssdp;

@SuppressWarnings("serial")
public class SSDPException extends Exception {
    
    String mTag;
    SSDPErrorCode mErrorCode;
    
    public SSDPException( String tag, SSDPErrorCode errorCode, String msg ) {
        super(msg);
        mTag = tag; 
        mErrorCode = errorCode;
    }
    public SSDPException( String tag, String msg ) {
        this(tag, SSDPErrorCode.UNKNOWN, msg);
    }
}
