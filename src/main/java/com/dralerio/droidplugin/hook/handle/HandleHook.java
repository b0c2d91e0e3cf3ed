package com.dralerio.droidplugin.hook.handle;

import android.content.Context;

import com.dralerio.droidplugin.hook.MethodHook;

/** Base of handlers that do all their work themselves; no behaviour of its own. */
public class HandleHook extends MethodHook {

    /**
     * Inherits the defaults: beforeInvoke returns false and afterInvoke does nothing.
     */
    public HandleHook(Context context) {
        super(context);
    }
}
