package com.qihoo360.mobilesafe.ipcpref;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralerio.droidplugin.PluginApplication;

/**
 * Preferences shared by the host and plugin processes: each call reloads the file when another
 * process has committed to it since, so callers get it anew for every read and commit each write.
 */
public class Pref {

    @SuppressWarnings("deprecation")
    public static SharedPreferences getSharedPreferences(String name) {
        // The reload happens only inside this call, so a SharedPreferences kept from an earlier
        // call does not see another process's later commit.
        return PluginApplication.getAppContext().getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }
}
