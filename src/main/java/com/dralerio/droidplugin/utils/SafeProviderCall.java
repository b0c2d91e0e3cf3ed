/*
 * Wraps ContentResolver.call so that any Throwable, whether a missing provider or a remote
 * failure, comes back as null.
 */
package com.dralerio.droidplugin.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/** Provider call that never throws. */
public class SafeProviderCall {
    public static Bundle call(Context context, Uri uri, String method, String arg, Bundle extras) {
        try {
            return context.getContentResolver().call(uri, method, arg, extras);
        } catch (Throwable e) {
            return null;
        }
    }
}
