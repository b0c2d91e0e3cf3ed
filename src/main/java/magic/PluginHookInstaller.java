/*
 * Installs the plugin process's hooks in order: the instrumentation first, then the service hooks
 * for the given app.
 */
package magic;

import android.app.Application;
import android.util.Log;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.hook.handle.PluginInstrumentation;
import com.dralerio.droidplugin.hook.newsolution.ServiceHookInstaller;

/** Top-level hook installer: in plugin processes, PluginInstrumentation and every service hook. */
public class PluginHookInstaller {
    private static final String TAG = "PluginHookInstaller";

    public static void install(Application app) {
        // Any other process returns here and gets no hooks.
        if (!PluginApplication.isPluginProcess()) {
            return;
        }
        // A reflective or runtime failure here is only logged, so the service hooks below still
        // install.
        try {
            PluginInstrumentation.install();
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(TAG, "instrumentation not installed", e);
        }
        ServiceHookInstaller.install(app);
    }
}
