package com.torletro.spark.http.directory;

/**
 * Wrapper for checking permission in a DLNA module
 */
public class PermissionCheckingProxy {
    /**
     * Check whether permission is granted or not
     * 
     * @param permission the string for which permission to be checked
     * @return always false in this default implementation
     */
    public boolean checkPermission(String permission) {
        return false;
    }
}
