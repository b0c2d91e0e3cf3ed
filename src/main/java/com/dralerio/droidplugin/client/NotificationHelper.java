/*
 * Adapts a plugin app's Notification so the host can post it, changing the object in place and
 * returning that same object.
 */
package com.dralerio.droidplugin.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.dralerio.droidplugin.pm.PluginPackageManager;
import com.dralerio.droidplugin.utils.TaskDescriptionUtils;
import com.dralerio.helper.Log;

public class NotificationHelper {
    /**
     * Makes a plugin's notification postable by the host: an icon from the plugin's resources
     * becomes a bitmap, its channel is made in the host, and a foreground one is kept ongoing.
     */
    public static Notification fixNotification(Context context, String pkg, Notification notification, boolean foreground) {
        if (notification == null) return null;
        try {
            Icon small = notification.getSmallIcon();
            // Only a resource icon that names the plugin's own package is rewritten; icons of
            // other types or packages pass unchanged.
            if (small != null && small.getType() == Icon.TYPE_RESOURCE && pkg.equals(small.getResPackage())) {
                ApplicationInfo ai = PluginPackageManager.getInstance().getApplicationInfo(pkg, 0, DockerClient.getMyUserId());
                Resources res = context.getPackageManager().getResourcesForApplication(ai);
                notification.setSmallIcon(Icon.createWithBitmap(TaskDescriptionUtils.toBitmap(res.getDrawable(small.getResId(), null))));
            }
        } catch (Exception e) {
            Log.e("NotificationHelper", "icon of " + pkg, e);
        }
        // Notification channels exist from API 26; below that, channel stays null and the channel
        // step is skipped.
        String channel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? notification.getChannelId() : null;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel is made only when the host has none with that id, labelled with the plugin
        // package and given low importance; an existing channel keeps its settings.
        if (channel != null && nm.getNotificationChannel(channel) == null) {
            nm.createNotificationChannel(new NotificationChannel(channel, pkg, NotificationManager.IMPORTANCE_LOW));
        }
        if (foreground) {
            // NO_CLEAR keeps clear-all from removing the notification, on top of marking it
            // ongoing.
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }
        return notification;
    }
}
