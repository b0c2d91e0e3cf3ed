package com.dralerio.droidplugin;

import com.dopen.bridge.PendingIntentActivityBridge;
import com.dopen.bridge.PendingIntentReceiverBridge;
import com.dopen.bridge.PendingIntentServiceBridge;

/** Host component names the engine wraps intents for. */
public class a {
    /** When set, chat apps are not treated as blocked packages (PackageWhitelists.isBlockedPackage). */
    public static boolean b;
    /** Receives the shortcut and URI trampolines of DockerIntents.wrapUriIntent / wrapHttpIntent. */
    public static String c = PendingIntentActivityBridge.class.getName();
    /** PendingIntent bridges by sender type: activity (2), service (4), the rest (broadcasts). */
    public static String d = PendingIntentActivityBridge.class.getName();
    public static String e = PendingIntentServiceBridge.class.getName();
    public static String f = PendingIntentReceiverBridge.class.getName();
}
