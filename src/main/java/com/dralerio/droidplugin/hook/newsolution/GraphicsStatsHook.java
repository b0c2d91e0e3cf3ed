/*
 * Sits in front of the graphics stats service. It rewrites the package name passed to
 * requestBufferForProcess to mContext's package, and it answers asBinder with the binder taken
 * from base at construction.
 */
package com.dralerio.droidplugin.hook.newsolution;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dralerio.droidplugin.hook.MethodHook;

import java.lang.reflect.Method;

final class GraphicsStatsHook extends BinderHook {

    /**
     * Taken from base once so that asBinder can answer without reaching the service.
     */
    private final IBinder binder;

    GraphicsStatsHook(Context context, IInterface base) {
        super(context, base);
        this.binder = base.asBinder();
    }

    @Override
    protected void registerHooks() {
        methodHandlers.put("asBinder", new AsBinderHook(mContext));
        methodHandlers.put("requestBufferForProcess", new RequestBufferHook(mContext));
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    private class RequestBufferHook extends MethodHook {

        RequestBufferHook(Context context) {
            super(context);
        }

        /**
         * 将第一个参数中的包名替换为当前Context的包名
         */
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // Only a String first argument is touched. Null, or a missing first argument, is
            // passed on unchanged.
            if (args != null && args.length > 0 && args[0] instanceof String) {
                if (!TextUtils.equals((String) args[0], mContext.getPackageName())) {
                    args[0] = mContext.getPackageName();
                }
            }
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Returns the stored binder as the asBinder result and returns true after setting it.
     */
    final class AsBinderHook extends MethodHook {
        AsBinderHook(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) {
            result.setResult(binder);
            return true;
        }
    }
}
