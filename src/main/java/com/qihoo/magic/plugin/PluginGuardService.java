/*
 * Serves as the service that DockerApplication hands to KeepAlive. When created, it reads the
 * plugin package and user id from magic-meta.json and, if that package is installed for that user,
 * sends it a BOOT_COMPLETED broadcast through the MSDocker plugin manager. On every start command
 * on Android O and above, it briefly enters the foreground with a notification on its own channel
 * and leaves the foreground again at once.
 */
package com.qihoo.magic.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.msdocker.MSDocker;
import com.quxing.fenshen32.R;

import lanrovex.SystemPropertiesHelper;
import magic.JsonAssetReader;

import org.json.JSONObject;

public class PluginGuardService extends Service {

    private static final String TAG = "PluginGuardService";

    @Override
    public void onCreate() {
        super.onCreate();

        notifyPluginBootCompleted();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundGuard();
        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundGuard() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // startForeground and stopForeground(true) run back to back, so the notification
                // with id 1234 is removed right away. Below O, nothing happens, and any throwable
                // is logged.
                startForeground(1234, new Notification.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setChannelId(ensureNotificationChannel(PluginGuardService.this))
                        .setWhen(System.currentTimeMillis())
                        .build());
                stopForeground(true);
            }
        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Deletes the old notification_thanos channel if present, and returns early when the new
     * channel already exists, so it is not recreated. Otherwise it creates the new channel at LOW
     * importance, raised to DEFAULT when a ROM version property equals V5.0 or V5.2. Lookup
     * failures are ignored and creation still proceeds. The same id is returned in every case,
     * including below O or when there is no manager.
     */
    private String ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                try {
                    if (mNotificationManager.getNotificationChannel("notification_thanos") != null) {
                        mNotificationManager.deleteNotificationChannel("notification_thanos");
                    }
                    if (mNotificationManager.getNotificationChannel("notification_thanos_new") != null) {
                        return "notification_thanos_new";
                    }
                } catch (Exception ignore) {

                }
                int importance = NotificationManager.IMPORTANCE_LOW;
                String romVersion = SystemPropertiesHelper.get("ro.build.version.opporom", "");
                if (!TextUtils.isEmpty(romVersion) && ("V5.0".equals(romVersion) || "V5.2".equals(romVersion))) {
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                }
                NotificationChannel mChannel = new NotificationChannel("notification_thanos_new",
                        "普通状态类提醒", importance);
                mChannel.setDescription("状态类消息提醒，请谨慎关闭");
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        return "notification_thanos_new";
    }

    private void notifyPluginBootCompleted() {
        String pkg = null;
        int userId = -1;
        JSONObject metaData = JsonAssetReader.readJsonAsset(getApplicationContext(), "magic-meta.json");
        if (metaData != null) {
            pkg = metaData.optString("plugin_pkg");
            userId = metaData.optInt("plugin_userid");
        }
        // Needs a non-empty package and a user id of 0 or more. Missing metadata leaves pkg null
        // and userId -1, so nothing is sent. The broadcast also goes out only if the plugin
        // manager finds the package for that user.
        if (!TextUtils.isEmpty(pkg) && userId >= 0) {
            PackageInfo packageInfo = MSDocker.pluginManager().getPackageInfo(pkg, 0, userId);
            if (packageInfo != null) {
                Intent i = new Intent(Intent.ACTION_BOOT_COMPLETED);
                i.setPackage(pkg);
                MSDocker.pluginManager().broadcastIntent(-2, i, null, null, null, userId);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers get a null binder.
        return null;
    }
}
