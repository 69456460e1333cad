/*
 * Callback base class with empty bodies, so a subclass overrides only the discovery and connection
 * events it needs.
 */
package com.torletro.remotecontrol;

import java.util.HashMap;

public class UPnPServiceHelperListener {
    public void onDeviceInfoUpdate( HashMap deviceList ) {}
    public void onConnectNeedPassword( String usn ) {}
    public void onConnectSuccess( String usn ) {}
    public void onConnectFail( String usn ) {}
    public void onNeedWifi() {}
    public void onVersionNotSupport() {}
}
