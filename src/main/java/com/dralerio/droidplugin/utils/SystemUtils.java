package com.dralerio.droidplugin.utils;

public class SystemUtils {
    /** The launcher class this gates is a hidden string (ComponentUtils), so the check stays off. */
    public static boolean isPluginLauncherSupported() {
        // Callers always take the unsupported path.
        return false;
    }
}
