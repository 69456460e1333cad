/*
 * Data holder for a player's properties; its package-private fields start as empty strings, empty
 * lists, false or zero.
 */
package com.torletro.remotecontrol;

import java.util.ArrayList;

public class PlayerInfo {

    String mAppID = "";
    String mAppName = "";
    /**
     * PlaybackControlView compares this with 16 to choose its panel style.
     */
    float mAppVersion;
    String mAppVersionType = "";
    ArrayList<String> mSupportServiceArray = new ArrayList<String>();
    Boolean mLowEndApp = false;
    String mServiceID = "";
    String mRelativePath = "";
    String mToken = "";
    int mApiVersion = 0;
    String mUdpPort = "";
    String mUdpToken = "";
    ArrayList<String> mSupportControlFeature = new ArrayList<String>();
    ArrayList<String> mModuleArray = new ArrayList<String>();
    String mPasskey = "";

}
