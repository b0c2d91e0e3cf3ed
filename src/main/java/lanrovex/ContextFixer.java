package lanrovex;

import android.content.AttributionSource;
import android.content.Context;
import android.os.Build;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.helper.Log;

/**
 * Gives a plugin package's ContextImpl the host's package identity, so the system, which knows
 * only the host package in this process, accepts the calls made through it.
 */
public class ContextFixer {
    private static final String TAG = "ContextFixer";
    private static String hostPackageName;

    public static void setHostPackageName(String hostPkg) {
        hostPackageName = hostPkg;
    }

    /** Until setHostPackageName has run, the host name is the application's package name. */
    public static void fixContext(Context contextImpl, String pluginPkg) {
        // Before setHostPackageName runs, this falls back to the application context's package
        // name.
        String host = hostPackageName != null ? hostPackageName : PluginApplication.getAppContext().getPackageName();
        Log.d(TAG, "fixContext %s -> %s", pluginPkg, host);
        write(contextImpl, "mBasePackageName", host);
        write(contextImpl, "mOpPackageName", host);
        // The ContentResolver keeps its own package name, so it is rewritten separately from the
        // context's.
        write(contextImpl.getContentResolver(), "mPackageName", host);
        // AttributionSource exists from API 31; the uid and attribution tag carry over, and only
        // the package changes.
        if (Build.VERSION.SDK_INT >= 31) {
            AttributionSource source = contextImpl.getAttributionSource();
            write(contextImpl, "mAttributionSource", new AttributionSource.Builder(source.getUid())
                    .setPackageName(host).setAttributionTag(source.getAttributionTag()).build());
        }
    }

    private static void write(Object target, String field, Object value) {
        try {
            // Each field is written independently: one missing on this platform version is logged,
            // and the rest are still written.
            ReflectionUtils.writeField(target, field, value);
        } catch (Exception e) {
            Log.w(TAG, "fixContext: " + field + " " + e);
        }
    }
}
