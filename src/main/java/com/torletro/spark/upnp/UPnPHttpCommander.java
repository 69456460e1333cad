/*
 * Picks the handler for an incoming HTTP request from the URI's leading segments. When the first
 * segment equals this commander's prefix or "agent", that segment is consumed and the next one
 * names the handler. For get_device_info, invoke_disconnect and heart_beat that name stays in the
 * URI for the handler to read; for other commands it is consumed. An unrecognised command yields a
 * 400 error.
 */
package com.torletro.spark.upnp;

import com.torletro.http.server.CLHttpStatus;
import com.torletro.http.server.HttpException;
import com.torletro.http.server.HttpRequest;
import com.torletro.http.server.IHttpCommander;
import com.torletro.http.server.IHttpRequestHandler;

import java.util.HashMap;

public class UPnPHttpCommander implements IHttpCommander {
    private static final String TAG = "UPnPHttpCommander";
    
    /**
     * Static, so handlers added through any instance are shared by all instances; adding the same
     * key again replaces the handler.
     */
    private static final HashMap<String, IHttpRequestHandler> mHandlers
            = new HashMap<String, IHttpRequestHandler>();
    private String mPrefix = null;
    
    public UPnPHttpCommander(String prefix) {
        mPrefix = prefix;
    }
    
    public void addHandler(String prefix, IHttpRequestHandler handler) {
        mHandlers.put(prefix, handler);
    }

    @Override
    public IHttpRequestHandler createRequestHandler(HttpRequest request) throws HttpException.HttpStatusException {
        IHttpRequestHandler handler = null;
        String prefix = request.getPrefixFromURI();
        
        // Example: "/agent/heart_beat/x" consumes "agent" and looks up "heart_beat" while leaving
        // it in the URI. "/agent/status/x" consumes both segments and looks up "status".
        if (prefix.equals(mPrefix) || prefix.equals("agent")) {
            request.getPrefixFromUriAndRemove();
            prefix = request.getPrefixFromURI();
            
            // check 2nd level uri
            if (prefix.equals("get_device_info") || prefix.equals("invoke_disconnect") || prefix.equals("heart_beat")) {
            }
            else{
                prefix = request.getPrefixFromUriAndRemove();
            }
            
            handler = mHandlers.get(prefix);
            if (handler == null)
                throw new HttpException.HttpStatusException(CLHttpStatus.HTTP_BAD_REQUEST, "BAD REQUEST: command not recognized");
        }
        // Null when the first segment matches neither this prefix nor "agent".
        return handler;
    }

}
