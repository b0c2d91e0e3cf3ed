package com.dralerio.droidplugin.core;

import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.helper.Log;

/** Hears, in a plugin process, of its activities leaving the screen (finish, move to back). */
public class ActivityStackManager {
    /**
     * Built eagerly, but getInstance hands it out only where DockerClient has an instance.
     */
    private static final ActivityStackManager INSTANCE = new ActivityStackManager();

    /** Null outside a plugin process. */
    public static ActivityStackManager getInstance() {
        // Callers must check for null before reporting a leave.
        return DockerClient.getInstance() != null ? INSTANCE : null;
    }

    /** token: the activity's IBinder, or an Integer task id. */
    public void onActivityLeave(Object token) {
        // Only logs the token and the plugin package; nothing is tracked.
        Log.i("ActivityStackManager", "leave %s of %s", token, DockerClient.getPackageName());
    }
}
