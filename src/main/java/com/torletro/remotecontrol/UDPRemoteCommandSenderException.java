/*
 * Checked exception thrown by the sender, carrying one of four numeric error codes together with
 * the message of the underlying failure.
 */
package com.torletro.remotecontrol;

public class UDPRemoteCommandSenderException extends Exception {
    public static final int ERROR_UNKNOWN = 1000;
    public static final int ERROR_SOCKET_BIND_FAILED = 1001;
    public static final int ERROR_UNKNOWN_HOST = 1002;
    public static final int ERROR_IO = 1003;

    protected int mErrorCode;

    public UDPRemoteCommandSenderException(int error, String msg) {
        super(msg);
        mErrorCode = error;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
