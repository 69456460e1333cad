/*
 * An SSDPPacket whose status line must split into three whitespace-separated tokens: method,
 * target and HTTP version. Each parsing constructor lets SSDPPacket read the text and then
 * validates the status line. It throws SSDPException with BAD_REQUEST when the line is missing or
 * short.
 */
package com.torletro.spark.upnp.ssdp;

import java.io.InputStream;
import java.util.StringTokenizer;

public class SSDPRequest extends SSDPPacket {
    private static final String TAG = "SSDPRequest";
    private String mMethod;
    private String mTarget;
    private String mHttpVersion;
    
    public SSDPRequest() {
        super();
    }
    
    public SSDPRequest(String s) throws SSDPException {
        super(s);
        parseStatusLine();
    }
    
    public SSDPRequest(InputStream is) throws SSDPException {
        super(is);
        parseStatusLine();
    }

    private void parseStatusLine()  throws SSDPException {
        if (mStatusLine == null || mStatusLine.length() == 0)
            throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "missing status line");
        
        // "M-SEARCH * HTTP/1.1" yields the tokens M-SEARCH, * and HTTP/1.1. Tokens after the third
        // are ignored.
        StringTokenizer st = new StringTokenizer(mStatusLine);
        if (!st.hasMoreTokens())
            throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "bad status line");
        mMethod = st.nextToken();
        
        if (!st.hasMoreTokens())
            throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "bad status line");
        mTarget = st.nextToken();
        
        if (!st.hasMoreTokens())
            throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "bad status line");
        mHttpVersion = st.nextToken();
    }
}
