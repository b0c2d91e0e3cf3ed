/*
 * Before the real call, every argument is scanned, and each one equal to the running plugin's
 * package name is swapped for the host package name.
 */
package com.dralerio.droidplugin.hook.handle;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.hook.MethodHook;

import java.lang.reflect.Method;

/** Replaces every argument naming the plugin package with the host package, then calls through. */
public class DefaultHookHandler extends MethodHook {

    public DefaultHookHandler(Context context) {
        super(context);
    }

    @Override
    protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result)
            throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
        String pluginPackage = DockerClient.getPackageName();
        // Nothing is replaced when there are no arguments or DockerClient gives no package.
        // String.equals is false for non-String arguments, so only exact matches change: ("com.p",
        // "com.p.x") becomes (host, "com.p.x").
        if (args != null && pluginPackage != null) {
            for (int i = 0; i < args.length; i++) {
                if (pluginPackage.equals(args[i])) {
                    args[i] = context.getPackageName();
                }
            }
        }
        // This always returns false, so the real service method is always called with the
        // rewritten arguments.
        return super.beforeInvoke(receiver, method, args, result);
    }
}
