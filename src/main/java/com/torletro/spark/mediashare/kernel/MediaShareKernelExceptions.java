/*
 * Groups the kernel's checked exceptions as nested classes under a common BaseException. Callers
 * can catch BaseException to handle either an HTTP server start failure or a stop failure, and
 * each carries only a message.
 */
package com.torletro.spark.mediashare.kernel;

public class MediaShareKernelExceptions {
    
    /**
     * ---------------------------------------------------
     * Base Exception Class for MediaShare Kernel
     * ---------------------------------------------------
    */
    public static class BaseException extends Exception {
        public BaseException(String message)
        {
            super(message);            
        }
    }
    /**
     * ---------------------------------------------------
     * HTTP Server Related Exception
     * ---------------------------------------------------
    */
    public static class HttpServerStartFailedException extends BaseException {
        public HttpServerStartFailedException(String message) 
        {
            super(message);
        }
    }
    
    public static class HttpServerStopFailedException extends BaseException {
        /**
         * Thrown by DeviceKernel.stopUpnpService when stopping the HTTP server raises IOException.
         */
        public HttpServerStopFailedException(String message) 
        {
            super(message);
        }
    }
}
