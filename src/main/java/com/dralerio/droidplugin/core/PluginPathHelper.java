package com.dralerio.droidplugin.core;

import android.content.Context;

import com.dralerio.helper.DeviceAppUtils;

import java.io.File;

/**
 * Where the container keeps an app of a container user, under the app's own storage:
 * "<data dir>/Plugin/<package>" for user 0 and "<data dir>/Plugin/<user>/<package>" for others
 * (the layout magic.PluginDataInstaller writes the app's "data" into).
 */
public class PluginPathHelper {

    public static File getPluginDir(Context context, int userId, String packageName) {
        // User 0 gets no user segment: user 0 gives "<data dir>/Plugin/pkg", user 10 gives "<data
        // dir>/Plugin/10/pkg".
        return new File(context.getFilesDir().getParent(), "Plugin/" + (userId == 0 ? "" : userId + "/") + packageName);
    }

    public static String getInstallInfoPath(Context context, int userId, String packageName) {
        return new File(getPluginDir(context, userId, packageName), "install_info").getPath();
    }

    /**
     * The user of a path inside the layout above (0 when it names none).
     */
    public static int getUserIdFromPath(String path) {
        // Only the first "/Plugin/" in the path counts.
        int start = path.indexOf("/Plugin/");
        if (start < 0) {
            return 0;
        }
        String segment = path.substring(start + "/Plugin/".length());
        int end = segment.indexOf('/');
        segment = end >= 0 ? segment.substring(0, end) : segment;
        // A package name right after "/Plugin/" is not numeric, so user-0 paths give 0:
        // ".../Plugin/10/pkg/x" gives 10, ".../Plugin/pkg/x" gives 0.
        return segment.length() > 0 && DeviceAppUtils.isNumeric(segment) ? Integer.parseInt(segment) : 0;
    }
}
