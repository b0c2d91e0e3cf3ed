/*
 * Thin wrappers over android.util.Log. d, i, w and the e taking a Throwable run the message
 * through format. v and the two-argument e pass it straight through.
 */
package com.dralerio.helper;

/**
 * Logging through android.util.Log; a message is formatted only when arguments are given, so
 * messages holding '%' pass unchanged.
 */
public class Log {

    private static String format(String msg, Object... args) {
        // Example: d(tag, "100%") logs unchanged, while d(tag, "%d%%", 5) logs "5%". A null args
        // array also skips formatting.
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg, Object... args) {
        android.util.Log.d(tag, format(msg, args));
    }

    public static void i(String tag, String msg, Object... args) {
        android.util.Log.i(tag, format(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        android.util.Log.w(tag, format(msg, args));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr, Object... args) {
        android.util.Log.e(tag, format(msg, args), tr);
    }
}
