package lanrovex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.helper.Log;

/** A cloned app's request for the home screen shows the device's launcher instead. */
public final class HomeLauncher {
    private static final String TAG = "HomeLauncher";

    public static void launchHome() {
        Context context = PluginApplication.getAppContext();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY keeps to launchers that accept an implicit home intent. When none
        // resolves, nothing is started and the caller is not told.
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) {
            return;
        }
        // named explicitly, so the hooked start does not take it for a plugin's home request again
        home.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The application context is not an activity, so the start needs a task of its own.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(home);
        } catch (Exception e) {
            Log.e(TAG, "launchHome " + e);
        }
    }
}
