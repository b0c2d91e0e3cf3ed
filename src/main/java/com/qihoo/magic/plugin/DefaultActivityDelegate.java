package com.qihoo.magic.plugin;

import android.app.Activity;

/** AppEnterActivity's delegate in one-app builds (neither 32-bit helper); their own logic isn't in the code. */
public class DefaultActivityDelegate extends ActivityDelegate {
    /**
     * Behaviour is entirely ActivityDelegate's.
     */
    public DefaultActivityDelegate(Activity activity) {
        super(activity);
    }
}
