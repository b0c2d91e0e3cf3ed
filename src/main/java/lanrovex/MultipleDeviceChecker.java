package lanrovex;

import com.dralerio.droidplugin.PluginApplication;
import com.qihoo.msdocker.MSDocker;

import java.io.File;

/**
 * A container user runs as a device of its own when multiple-device mode is on and the user has its
 * device config, the Docker_ini_&lt;userId&gt; file the host keeps in its files folder.
 */
public final class MultipleDeviceChecker {
    public static boolean isEnabledFor(int userId) {
        // Read on every call, so creating or deleting the file takes effect at once. User 3, for
        // instance, needs files/Docker_ini_3.
        return MSDocker.isMultipleDeviceEnabled
                && new File(PluginApplication.getAppContext().getFilesDir(), "Docker_ini_" + userId).exists();
    }
}
