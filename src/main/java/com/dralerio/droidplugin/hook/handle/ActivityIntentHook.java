package com.dralerio.droidplugin.hook.handle;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.pm.PluginPackageManager;
import com.qihoo.msdocker.MSDocker;

import lanrovex.PackageWhitelists;

/**
 * Base of the startActivity hooks. In share-login/pay mode, an intent to a chat app outside the
 * container goes to the cross-user login/share activity (MSDocker.thirdSelectAppPkg/Activity),
 * with the original intent and the calling package and activity as extras.
 */
public abstract class ActivityIntentHook extends ArgumentIndexHook {

    public ActivityIntentHook(Context context) {
        super(context);
    }

    /** A bind to an outside package, unless it is a Google, device-id or game service package. */
    public static boolean isBlockedIntent(Intent intent) {
        String pkg = targetPackage(intent);
        // An intent that names no package, through neither its component nor setPackage, is never
        // blocked.
        return pkg != null && !PackageWhitelists.GOOGLE_ALL_PACKAGES.contains(pkg)
                && !PackageWhitelists.DEVICE_ID_PACKAGES.contains(pkg)
                && !PackageWhitelists.GAME_SERVICE_PACKAGES.contains(pkg);
    }

    /** The cross-user login/share activity, which takes no bridge extras. */
    public static boolean isBridgeComponent(Context context, ComponentName component) {
        // Matches only when both package and class equal the configured MSDocker values.
        return component != null && component.getPackageName().equals(MSDocker.thirdSelectAppPkg)
                && component.getClassName().equals(MSDocker.thirdSelectAppActivity);
    }

    /** Retargets an activity PendingIntent's bridge intent; false when the intent is not a shared login. */
    public static boolean routeAcrossUser(Context context, Intent bridgeIntent, Intent original, int requestCode,
                                          Bundle options) {
        // bridgeIntent is changed only when the original is a shared login.
        if (!isSharedLoginIntent(original)) {
            return false;
        }
        toThirdSelectApp(bridgeIntent, original);
        return true;
    }

    /** Retargets args[intentIndex] in place; true when it was a shared login. */
    protected boolean redirectSharedLogin(Object[] args, int intentIndex) {
        // A bad index, a non-Intent argument or an intent that is not a shared login leaves args
        // untouched.
        if (args == null || intentIndex < 0 || intentIndex >= args.length || !(args[intentIndex] instanceof Intent)
                || !isSharedLoginIntent((Intent) args[intentIndex])) {
            return false;
        }
        Intent intent = (Intent) args[intentIndex];
        // The copy is taken before the target is rewritten, so the OldIntent extra keeps the
        // original component and package.
        toThirdSelectApp(intent, new Intent(intent));
        return true;
    }

    private static String targetPackage(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
    }

    private static boolean isSharedLoginIntent(Intent intent) {
        String pkg = intent == null ? null : targetPackage(intent);
        // All must hold: a bridge package is configured, the target is in CHAT_PACKAGES, it is not
        // the plugin's own package, and it is not installed as a plugin for this user.
        return !TextUtils.isEmpty(MSDocker.thirdSelectAppPkg) && PackageWhitelists.CHAT_PACKAGES.contains(pkg)
                && !pkg.equals(DockerClient.getPackageName())
                && !PluginPackageManager.getInstance().isPluginInstalled(pkg, DockerClient.getMyUserId());
    }

    private static void toThirdSelectApp(Intent target, Intent original) {
        // The package is cleared first so that the explicit component alone selects the activity.
        target.setPackage(null);
        target.setComponent(new ComponentName(MSDocker.thirdSelectAppPkg, MSDocker.thirdSelectAppActivity));
        target.putExtra("com.dralerio.droidplugin.OldIntent", original);
        target.putExtra("magic_docker_calling_package", DockerClient.getPackageName());
        PluginInstrumentation instrumentation = PluginInstrumentation.getInstance();
        // The calling-activity extra is left out when no instrumentation is installed or nothing
        // has resumed yet.
        Activity activity = instrumentation != null ? instrumentation.getCurrentActivity() : null;
        if (activity != null) {
            target.putExtra("magic_docker_calling_activity", activity.getComponentName().getClassName());
        }
    }
}
