/*
 * Builds a recents-screen TaskDescription from a package's label and icon. The icon Drawable is
 * converted to the Bitmap that TaskDescription takes.
 */
package com.dralerio.droidplugin.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class TaskDescriptionUtils {
    /** Label and icon of the package for the recents screen; null when they cannot be loaded. */
    public static ActivityManager.TaskDescription build(Context context, PackageInfo info) {
        if (info == null || info.applicationInfo == null) return null;
        try {
            PackageManager pm = context.getPackageManager();
            return new ActivityManager.TaskDescription(info.applicationInfo.loadLabel(pm).toString(),
                    toBitmap(info.applicationInfo.loadIcon(pm)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is. Other drawables may report -1 for their
     * intrinsic size, so max(1, …) keeps the bitmap at least 1×1 and createBitmap does not fail.
     */
    public static Bitmap toBitmap(Drawable icon) {
        if (icon instanceof BitmapDrawable) return ((BitmapDrawable) icon).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }
}
