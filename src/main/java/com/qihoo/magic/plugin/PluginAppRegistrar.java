package com.qihoo.magic.plugin;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

/**
 * Told of each plugin app as it is entered and created. Nothing in the code reads a registry of
 * them, so it only logs.
 */
public class PluginAppRegistrar {
    private static final String TAG = "PluginAppRegistrar";

    /**
     * Logs only and stores nothing, so repeated calls are harmless.
     */
    public static void register(Application app, String pkg, int userId) {
        Log.i(TAG, "created " + pkg + ", " + userId);
    }

    /**
     * Only pkg, appName and userId reach the log.
     */
    public static void register(String pkg, String appName, String pkg2, PackageInfo sysInfo, int userId) {
        Log.i(TAG, "enter " + pkg + " (" + appName + "), " + userId);
    }

    public static void register(Intent data) {
        Log.i(TAG, "host launch result " + data);
    }
}
