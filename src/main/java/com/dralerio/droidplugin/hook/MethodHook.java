package com.dralerio.droidplugin.hook;

import android.content.AttributionSource;
import android.content.AttributionSourceState;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Handler of one binder method; BinderHook runs it through dispatch(). */
public class MethodHook {

    /** The host Context, under both names the handlers use. */
    protected final Context context;
    /**
     * Both fields always hold the same Context; subclasses may read either.
     */
    protected final Context mContext;

    public MethodHook(Context context) {
        this.context = context;
        this.mContext = context;
    }

    protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result)
            throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
        return false;
    }

    protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result)
            throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
    }

    /** One call through this handler: beforeInvoke (true skips the real call), afterInvoke always; a set result wins. */
    public final Object dispatch(Object receiver, Method method, Object[] args) throws Throwable {
        HookResult result = new HookResult();
        // When beforeInvoke returns true the real method never runs, and afterInvoke sees a null
        // invoke result.
        Object invokeResult = beforeInvoke(receiver, method, args, result) ? null : method.invoke(receiver, args);
        afterInvoke(receiver, method, args, invokeResult, result);
        // Only the flag is checked, so a result set to null still replaces the real return value.
        return result.resultSet ? result.result : invokeResult;
    }

    /** Index of the first argument of the given type at or after {@code start}, or -1. */
    protected int findArgIndex(Object[] args, Class<?> type, int start) {
        if (args != null) {
            // start must be at least 0.
            for (int i = start; i < args.length; i++) {
                // Null elements never match.
                if (type.isInstance(args[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Rewrites, in place, the package of an AttributionSource (the first provider argument on 31+) to the host. */
    protected void replacePackageName(Object arg) {
        if (arg instanceof AttributionSource) {
            try {
                Field f = AttributionSource.class.getDeclaredField("mAttributionSourceState");
                f.setAccessible(true);
                ((AttributionSourceState) f.get(arg)).packageName = context.getPackageName();
            } catch (ReflectiveOperationException ignored) {
                // left unchanged
            }
        }
    }

    /**
     * Carries a result from beforeInvoke or afterInvoke back to dispatch; dispatch never reads
     * extra.
     */
    public static class HookResult {
        private Object result;
        private boolean resultSet;
        private Object extra;

        public void setResult(Object result) {
            this.result = result;
            this.resultSet = true;
        }

        public Object getResult() {
            return result;
        }

        public void setExtra(Object extra) {
            this.extra = extra;
        }

        public Object getExtra() {
            return extra;
        }
    }

    /** Puts the host package into the calling-package argument at {@code index}, then calls through. */
    public static class SdkVariantHook extends MethodHook {
        private final int index;

        public SdkVariantHook(Context context, int index) {
            super(context);
            this.index = index;
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // Only a String at that index is replaced; a null calling package stays null.
            if (args != null && args.length > index && args[index] instanceof String) {
                args[index] = context.getPackageName();
            }
            // The base returns false, so the real method always runs afterwards.
            return super.beforeInvoke(receiver, method, args, result);
        }
    }
}
