/*
 * Starts the service target of a bridged PendingIntent through the stub service chosen for it,
 * using the same extras as a normal service start. A foreground-service PendingIntent first puts
 * this service in the foreground with a minimal notification. The bridge then stops itself for
 * this start, whether or not anything was started.
 */
package com.dopen.bridge;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Pair;

import com.dralerio.droidplugin.R;
import com.dralerio.droidplugin.pm.PluginPackageManager;

import lanrovex.DockerIntents;

/** Host service of bridged service PendingIntents: the original service starts in its stub. */
public class PendingIntentServiceBridge extends Service {
    private static final String TAG = "PendingIntentServiceBridge";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The pending type is read from the selector when one is set, otherwise from the intent
        // itself.
        Intent extras = intent != null && intent.getSelector() != null ? intent.getSelector() : intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && extras != null && extras.getIntExtra("com.dopen.bridge.pending.get.type", 0) == ActivityManager.INTENT_SENDER_FOREGROUND_SERVICE) {
            // a foreground-service PendingIntent: the system wants startForeground before the stop
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(TAG, getString(R.string.app_title), NotificationManager.IMPORTANCE_MIN));
            startForeground(1, new Notification.Builder(this, TAG).setSmallIcon(R.drawable.share_app_icon).build());
        }
        Pair<Intent, Integer> bridge = Bridges.unwrap(intent);
        DockerIntents target = bridge != null ? DockerIntents.parseServiceIntent(bridge.first, bridge.second) : null;
        ServiceInfo info = target != null ? (ServiceInfo) target.info : null;
        // When parsing fails, the target is not a service, or no stub is chosen, nothing is
        // started.
        ServiceInfo stub = info != null ? PluginPackageManager.getInstance().selectStubService(info, bridge.second) : null;
        if (stub != null) {
            // the stub intent ActivityManagerHook.resolveServiceIntent makes
            Intent stubIntent = new Intent(info.name).setClassName(stub.packageName, stub.name);
            stubIntent.putExtra("com.dralerio.droidplugin.OldIntent", new Intent(target.intent));
            stubIntent.putExtra("target_info", info);
            stubIntent.putExtra("target_vuid", PluginPackageManager.getInstance().getVirtualUid(info.packageName, -1, bridge.second));
            startService(stubIntent);
        }
        // stopSelf(startId) stops only when this is the latest start, and START_NOT_STICKY keeps
        // the system from restarting the bridge after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
