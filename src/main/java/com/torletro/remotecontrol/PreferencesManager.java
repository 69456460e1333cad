/*
 * Wraps the app's private preferences file in typed getters and setters, plus variants that read
 * or write any other named preferences file. One editor, created in the constructor, is shared by
 * every setter on the main file. Each setter commits at once, so the value is stored before the
 * setter returns.
 */
package com.torletro.remotecontrol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

class PreferencesManager {

    private static final String PREFS_FILENAME = "POWERDVDREMOTE_SETTING";
    private Activity mHost;
    private SharedPreferences mConfig;
    private SharedPreferences.Editor mConfigEditor;

    public PreferencesManager(Activity host) {
        mHost = host;
        mConfig = mHost.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        // Kept and reused by every setter on the main file.
        mConfigEditor = mConfig.edit();
    }

    /**
     * Every setter already commits, so after a setter call this has nothing left to write.
     */
    public void savePreferences() {
        mConfigEditor.commit();
    }

    public void setPreferencesBoolean(String key, boolean preference) {
        mConfigEditor.putBoolean(key, preference);
        mConfigEditor.commit();
    }

    public boolean getPreferencesBoolean(String key, boolean defaultValue) {
        return mConfig.getBoolean(key, defaultValue);
    }

    public void setPreferencesInt(String key, int preference) {
        mConfigEditor.putInt(key, preference);
        mConfigEditor.commit();
    }

    public int getPreferencesInt(String key, int defaultValue) {
        return mConfig.getInt(key, defaultValue);
    }

    public void setPreferencesString(String key, String preference) {
        mConfigEditor.putString(key, preference);
        mConfigEditor.commit();
    }

    public String getPreferencesString(String key, String defaultValue) {
        return mConfig.getString(key, defaultValue);
    }

    public void setPreferencesStringSet(String key, Set<String> preference) {
        mConfigEditor.putStringSet(key, preference);
        mConfigEditor.commit();
    }

    public Set<String> getPreferencesStringSet(String key) {
        // A missing key returns a new empty set rather than null.
        return mConfig.getStringSet(key, new HashSet<String>());
    }

    /**
     * The mode argument is not used; the file is always opened with MODE_PRIVATE.
     */
    public SharedPreferences getSharedPreferences(String strFileName, int mode) {
        return mHost.getSharedPreferences(strFileName, Context.MODE_PRIVATE);
    }

    /**
     * Opens the named file and a fresh editor on each call, leaving the main file and the shared
     * editor untouched.
     */
    public void setTargetPreferencesBoolean(String strFileName, String key, boolean preference) {
        SharedPreferences config = getSharedPreferences(strFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor configEditor = config.edit();
        configEditor.putBoolean(key, preference);
        configEditor.commit();
    }

    public boolean getTargetPreferencesBoolean(String strFileName, String key, boolean defaultValue) {
        SharedPreferences config = getSharedPreferences(strFileName, Context.MODE_PRIVATE);
        return config.getBoolean(key, defaultValue);
    }

    public void setTargetPreferencesString(String strFileName, String key, String preference) {
        SharedPreferences config = getSharedPreferences(strFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor configEditor = config.edit();
        configEditor.putString(key, preference);
        configEditor.commit();
    }

    public String getTargetPreferencesString(String strFileName, String key, String defaultValue) {
        SharedPreferences config = getSharedPreferences(strFileName, Context.MODE_PRIVATE);
        return config.getString(key, defaultValue);
    }
}
