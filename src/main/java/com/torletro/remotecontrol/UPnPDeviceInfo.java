package com.torletro.remotecontrol;

public class UPnPDeviceInfo {
    String mDeviceName; // device friendly name
    String mUsn;        // device unique service name
    String mIconUrl;    // icon URL
    String mLocationIP; // server IP
    String mLocation;   // device basic description
    String mControlUrl; // control URL
    int mAPIVersion;

    /**
     * All strings start empty rather than null, and mAPIVersion stays 0 until set.
     */
    public UPnPDeviceInfo()  {
        mDeviceName = "";
        mUsn = "";
        mIconUrl = "";
        mLocationIP = "";
        mLocation  = "";
        mControlUrl  = "";
        mAPIVersion = 0;
    }

}
