package com.dralerio.droidplugin.client;

import android.content.Intent;

import lanrovex.PackageWhitelists;

/** Broadcasts a plugin may neither send nor get: the media-scan requests PackageWhitelists lists. */
public class BroadcastBlocker {
    public static boolean shouldBlock(Intent intent) {
        // A null intent is never blocked; only the action is checked, not data or extras.
        return intent != null && PackageWhitelists.MEDIA_SCAN_ACTIONS.contains(intent.getAction());
    }
}
