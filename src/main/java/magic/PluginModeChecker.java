package magic;

import android.app.Application;
import android.os.Build;

/**
 * The process's mode from its name, by ProcessUtils' rule: a ":Plugin" process is plugin mode,
 * the main process and ":CoreService" are host mode. The name comes from the framework, so it is
 * known before attachBaseContext.
 */
public class PluginModeChecker {

    public static boolean isPluginMode() {
        String name = getProcessName();
        // For example, "pkg:Plugin1" is plugin mode. A null name from a failed lookup counts as
        // neither mode.
        return name != null && name.contains(":Plugin");
    }

    public static boolean isHostMode() {
        String name = getProcessName();
        // For example, "pkg" and "pkg:CoreService" are host mode; "pkg:Plugin" is not.
        return name != null && (!name.contains(":") || name.endsWith(":CoreService"));
    }

    private static String getProcessName() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName();
            }
            // Before Android P the name is read through ActivityThread.currentProcessName by
            // reflection; any failure gives null.
            return (String) Class.forName("android.app.ActivityThread").getDeclaredMethod("currentProcessName").invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }
}
