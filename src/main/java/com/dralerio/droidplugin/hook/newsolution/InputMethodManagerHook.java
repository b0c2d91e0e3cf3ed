/*
 * Rewrites the packageName of every EditorInfo passed to the three input-start methods of the
 * input method service so that it matches mContext's package. The three handlers share
 * EditorInfoPackageHook. Only the combined startInputOrWindowGainedFocus handler adds its own
 * step, and it runs before the shared loop.
 */
package com.dralerio.droidplugin.hook.newsolution;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import com.dralerio.droidplugin.hook.MethodHook;

import java.lang.reflect.Method;

/**
 * 输入法管理服务
 */
final class InputMethodManagerHook extends BinderHook {

    InputMethodManagerHook(Context context, IInterface base) {
        super(context, base);
    }

    @Override
    protected void registerHooks() {
        // Each of the three names gets its own subclass, but all of them use the EditorInfo
        // rewrite.
        methodHandlers.put("startInput", new StartInputHook(mContext));
        methodHandlers.put("windowGainedFocus", new WindowGainedFocusHook(mContext));
        methodHandlers.put("startInputOrWindowGainedFocus", new StartInputOrWindowGainedFocusHook(mContext));
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * 替换{@link EditorInfo}中的包名
     */
    private class EditorInfoPackageHook extends MethodHook {

        EditorInfoPackageHook(Context context) {
            super(context);
        }

        /**
         * 将参数中每个{@link EditorInfo#packageName}设置为当前Context的包名
         */
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // Every EditorInfo argument is changed in place, whatever its position, so the
            // caller's own object also ends up holding the new package name.
            if (args != null && args.length > 0) {
                for (Object arg : args) {
                    if (arg instanceof EditorInfo) {
                        EditorInfo info = (EditorInfo) arg;
                        if (!TextUtils.equals(mContext.getPackageName(), info.packageName)) {
                            info.packageName = mContext.getPackageName();
                        }
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Adds nothing to EditorInfoPackageHook.
     */
    private class StartInputHook extends EditorInfoPackageHook {

        StartInputHook(Context context) {
            super(context);
        }
    }

    private class WindowGainedFocusHook extends EditorInfoPackageHook {

        WindowGainedFocusHook(Context context) {
            super(context);
        }
    }

    private class StartInputOrWindowGainedFocusHook extends EditorInfoPackageHook {

        StartInputOrWindowGainedFocusHook(Context context) {
            super(context);
        }

        /**
         * 第7个参数为{@link EditorInfo}时，设置其包名
         */
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // From N, args[6] is set directly when it is an EditorInfo. The call to super then
            // repeats the same rewrite for every EditorInfo argument, including this one.
            if (Build.VERSION.SDK_INT >= VERSION_CODES.N && args.length >= 7 && args[6] instanceof EditorInfo) {
                ((EditorInfo) args[6]).packageName = mContext.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, result);
        }

    }
}
