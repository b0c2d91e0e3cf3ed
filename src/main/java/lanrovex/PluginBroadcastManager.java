package lanrovex;

import android.content.Intent;

import com.qihoo.msdocker.MSDocker;

/**
 * Package-change broadcasts are the system's to send: when a cloned app sends one, it is delivered
 * to the receivers of the container instead.
 */
public final class PluginBroadcastManager {
    private static final PluginBroadcastManager INSTANCE = new PluginBroadcastManager();

    public static PluginBroadcastManager getInstance() {
        return INSTANCE;
    }

    /** @return true when the broadcast was delivered inside the container */
    public boolean dispatch(Intent intent, int userId) {
        // Any other action returns false, leaving the broadcast for the caller to send.
        if (!PackageWhitelists.PACKAGE_CHANGE_ACTIONS.contains(intent.getAction())) {
            return false;
        }
        // The broadcast goes only to container receivers of this user, and the caller is told it
        // was handled.
        MSDocker.pluginManager().broadcastIntent(-2, intent, null, null, null, userId);
        return true;
    }
}
