package com.qihoo360.breakpad;

import android.util.Log;

/**
 * Stand-in for the native crash handler (breakpad) of the crash SDK. Its native library can't be
 * had, so native crashes are not caught here: init() only logs the directory the minidumps would go to.
 */
public class BreakpadNative {

    public static void init(String dumpDir) {
        Log.i("BreakpadNative", "no native crash handler in this build; minidumps would go to " + dumpDir);
    }
}
