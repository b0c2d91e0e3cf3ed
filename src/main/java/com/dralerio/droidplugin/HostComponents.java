package com.dralerio.droidplugin;

import com.dopen.bridge.PendingIntentActivityBridge;
import com.dopen.bridge.PendingIntentReceiverBridge;
import com.dopen.bridge.PendingIntentServiceBridge;

/** Host component names the engine wraps intents for. */
public class HostComponents {
    /** When set, chat apps are not treated as blocked packages (PackageWhitelists.isBlockedPackage). */
    public static boolean allowChatApps;
    /** Receives the shortcut and URI trampolines of DockerIntents.wrapUriIntent / wrapHttpIntent. */
    public static String trampolineActivity = PendingIntentActivityBridge.class.getName();
    /** PendingIntent bridges by sender type: activity (2), service (4), the rest (broadcasts). */
    public static String activityBridge = PendingIntentActivityBridge.class.getName();
    /**
     * Plain non-final statics, so the host can point them at other bridge classes; each defaults
     * to the class named here.
     */
    public static String serviceBridge = PendingIntentServiceBridge.class.getName();
    public static String receiverBridge = PendingIntentReceiverBridge.class.getName();
}
