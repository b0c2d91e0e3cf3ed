// Stand-in for the native path-redirect library (IO redirect engine), which can't be had: it only
// swaps the external-storage prefix with MSDocker.sSdcardRedirectionDir, both ways, no more.
package com.dralerio.droidplugin.hook;

import android.os.Environment;

import com.qihoo.msdocker.MSDocker;

public class NativeHookFactory {

    /** Plugin view of a path to the real path (external storage -> redirection dir). */
    public static String nativeReplacePath(String path) {
        String dir = MSDocker.sSdcardRedirectionDir;
        return dir == null || under(path, dir) ? path
                : swap(path, Environment.getExternalStorageDirectory().getAbsolutePath(), dir);
    }

    /** Real path back to the plugin's view (redirection dir -> external storage). */
    public static String nativeReplacePathBackward(String path) {
        String dir = MSDocker.sSdcardRedirectionDir;
        return dir == null ? path : swap(path, dir, Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    private static boolean under(String path, String dir) {
        return path != null && (path.equals(dir) || path.startsWith(dir + "/"));
    }

    private static String swap(String path, String from, String to) {
        return under(path, from) ? to + path.substring(from.length()) : path;
    }
}
