package lanrovex;

import android.content.ComponentName;
import android.content.Intent;

import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.pm.PluginPackageManager;

/**
 * Starts of a cloned app checked when cross-user login/share is off. The blocked (chat) packages
 * answer login and share requests to the caller's package, which reaches the clone only when the
 * chat app runs in the same container; other starts into them are refused, unless the cloned app
 * is whitelisted.
 */
public final class LaunchWhitelist {
    public static boolean isAllowed(Intent intent) {
        ComponentName component = intent.getComponent();
        // A component's package wins over setPackage. An action-only intent has no package and is
        // always allowed.
        String pkg = component != null ? component.getPackageName() : intent.getPackage();
        if (pkg == null || !PackageWhitelists.isBlockedPackage(pkg)) {
            return true;
        }
        // A blocked package is allowed when the clone itself is whitelisted, or when the blocked
        // app is installed in this same container user.
        return PackageWhitelists.isWhitelistedPackage(DockerClient.getPackageName())
                || PluginPackageManager.getInstance().isPluginInstalled(pkg, DockerClient.getMyUserId());
    }
}
