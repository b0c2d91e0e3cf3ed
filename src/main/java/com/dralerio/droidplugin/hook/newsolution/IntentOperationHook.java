/*
 * Makes noteIntentOperation report mContext's package in place of whatever String the caller
 * passed as the third argument. It registers that single handler and is always enabled.
 */
package com.dralerio.droidplugin.hook.newsolution;

import android.content.Context;
import android.os.IInterface;

import com.dralerio.droidplugin.hook.MethodHook;

import java.lang.reflect.Method;

class IntentOperationHook extends BinderHook {

    IntentOperationHook(Context context, IInterface base) {
        super(context, base);
    }

    @Override
    protected void registerHooks() {
        methodHandlers.put("noteIntentOperation", new NoteIntentOperationHook(mContext));
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    private final class NoteIntentOperationHook extends MethodHook {

        NoteIntentOperationHook(Context context) {
            super(context);
        }

        /**
         * The third argument, when a String, becomes the host package. Returns false directly
         * instead of delegating to super.beforeInvoke, unlike the other hooks.
         */
        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) {
            // The length guard keeps index 2 in range. A null or non-String third argument is left
            // as it is.
            if (args != null && args.length > 2 && args[2] instanceof String) {
                args[2] = mContext.getPackageName();
            }
            return false;
        }
    }
}
