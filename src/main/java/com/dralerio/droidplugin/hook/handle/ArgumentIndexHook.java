/*
 * Each subclass names one argument position. Before the real call, a String at that position is
 * swapped for the host package name, so the service sees the host as the caller.
 */
package com.dralerio.droidplugin.hook.handle;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.dralerio.droidplugin.hook.MethodHook;

import java.lang.reflect.Method;

/** Puts the host package into the calling-package argument whose index getHookOrder() gives (-1: none). */
public abstract class ArgumentIndexHook extends MethodHook {

    public ArgumentIndexHook(Context context) {
        super(context);
    }

    protected abstract int getHookOrder();

    @Override
    protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result)
            throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
        int index = getHookOrder();
        // An index outside the arguments, or a value there that is not a String (null included),
        // leaves args untouched. For example, order 0 with args ("com.x", 5) becomes (host, 5).
        if (args != null && index >= 0 && index < args.length && args[index] instanceof String) {
            args[index] = context.getPackageName();
        }
        return super.beforeInvoke(receiver, method, args, result);
    }
}
