/*
 * Routes each incoming HTTP request to the handler registered for its URI prefix, and strips that
 * prefix so the handler sees the rest of the URI.
 */
package com.torletro.spark.mediashare.kernel;

import com.torletro.http.server.HttpException;
import com.torletro.http.server.HttpRequest;
import com.torletro.http.server.IHttpCommander;
import com.torletro.http.server.IHttpRequestHandler;
import com.torletro.spark.utilities.Logger;

import java.util.HashMap;

public class MediaShareCommander implements IHttpCommander {
    private static final String TAG = "MediaShareCommander";
    
    /**
     * Static, so every instance and every DeviceKernel restart share one table. Registering a
     * prefix again replaces its handler.
     */
    private static final HashMap<String, IHttpRequestHandler> mHandlers =
        new HashMap<String, IHttpRequestHandler>();
        
    @Override
    public IHttpRequestHandler createRequestHandler(HttpRequest httpRequest)
    throws HttpException.HttpStatusException {

        String prefix = httpRequest.getPrefixFromURI();
        IHttpRequestHandler handler = mHandlers.get(prefix);

        // An unknown prefix returns null and leaves the URI unchanged.
        if (handler != null) {
            // cut prefix
            httpRequest.getPrefixFromUriAndRemove();
        }

        return handler;
    }

    public void addHandler(String prefix, IHttpRequestHandler handler){
        Logger.debug(TAG, "[addHandler]");
        mHandlers.put(prefix, handler);
    }
}
