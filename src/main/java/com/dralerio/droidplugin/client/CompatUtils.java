/*
 * Gates a platform call on the running API level, so older devices skip it.
 */
package com.dralerio.droidplugin.client;

import android.os.Build;

public class CompatUtils {
    /** IContentProvider.refresh exists from API 26. */
    public static boolean isRefreshSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
