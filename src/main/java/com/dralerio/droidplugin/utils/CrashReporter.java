package com.dralerio.droidplugin.utils;

import android.app.ApplicationErrorReport;

import com.dralerio.droidplugin.PluginApplication;

/**
 * Hands a crash that reaches the system's crash report (handleApplicationCrash's CrashInfo) to
 * magic.CrashReporter, as its stack trace.
 */
public class CrashReporter {

    public static void report(Object crashInfo) {
        // A CrashInfo is reduced to its stack trace string. Anything else, null included, is
        // passed on as it is.
        Object reason = crashInfo instanceof ApplicationErrorReport.CrashInfo
                ? ((ApplicationErrorReport.CrashInfo) crashInfo).stackTrace : crashInfo;
        magic.CrashReporter.getInstance(PluginApplication.getAppContext()).report(reason);
    }
}
