package com.qihoo.magic.plugin;

import android.app.Activity;

/** AppEnterActivity's delegate in the Magic32 host build; that build's own logic isn't in the code. */
public class ModernActivityDelegate extends ActivityDelegate {
    /**
     * Behaviour is entirely ActivityDelegate's.
     */
    public ModernActivityDelegate(Activity activity) {
        super(activity);
    }
}
