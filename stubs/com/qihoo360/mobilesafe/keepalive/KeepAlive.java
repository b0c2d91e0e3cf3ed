// Stand-in for the vendor's keep-alive SDK, which can't be had. It only starts the named service:
// the only thing that starts PluginGuardService.
package com.qihoo360.mobilesafe.keepalive;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class KeepAlive {
    public static void init(Context context, String serviceClassName) {
        try {
            Intent intent = new Intent().setClassName(context, serviceClassName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable e) {
            Log.e("KeepAlive", "" + e);
        }
    }
}
