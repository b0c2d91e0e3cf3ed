package com.qihoo.msdocker.utils;

import android.content.Intent;
import android.os.Parcelable;

/**
 * Intent extra getters that turn what a malformed or hostile parcel throws into null or the
 * default.
 */
public class SecExtraUtil {

    /**
     * Any exception while unparcelling, such as a class unknown to this process, gives null. So
     * does a null intent, because its NullPointerException is caught too.
     */
    public static String getStringExtra(Intent intent, String name) {
        try {
            return intent.getStringExtra(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any failure, a null intent included, gives defaultValue.
     */
    public static int getIntExtra(Intent intent, String name, int defaultValue) {
        try {
            return intent.getIntExtra(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @SuppressWarnings("deprecation")
    public static Parcelable getParcelableExtra(Intent intent, String name) {
        try {
            return intent.getParcelableExtra(name);
        } catch (Exception e) {
            return null;
        }
    }
}
