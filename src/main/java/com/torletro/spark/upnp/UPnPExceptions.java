/*
 * Groups the UPnP layer's checked exceptions under one base type so callers can catch them all or
 * a specific case. Every subtype only carries a message.
 */
package com.torletro.spark.upnp;

public class UPnPExceptions {
    /**
     * Common base; the UPnPDeviceObject constructors declare only this type.
     */
    public static class UPnPException extends Exception {
        public UPnPException(String msg) {
            super(msg);
        }
    }
    
    /**
     * Thrown for unparsable XML, a read failure, a missing device element, or a UDN that differs
     * from the expected one.
     */
    public static class UPnPBadDeviceDescriptionException extends UPnPException {
        public UPnPBadDeviceDescriptionException(String msg) {
            super(msg);
        }
    }
    
    /**
     * Thrown when the HTTP client cannot fetch the description.
     */
    public static class UPnPBadDescriptionUrlException extends UPnPException {
        public UPnPBadDescriptionUrlException(String msg) {
            super(msg);
        }
    }
    
    public static class UPnPInvalidArgumentException extends UPnPException {
        public UPnPInvalidArgumentException(String msg) {
            super(msg);
        }
    }
    
    public static class UPnPSocketErrorException extends UPnPException {
        public UPnPSocketErrorException(String msg) {
            super(msg);
        }
    }
    
    public static class UPnPNoAvailableAddressException extends UPnPException {
        public UPnPNoAvailableAddressException(String msg) {
            super(msg);
        }
    }
}
