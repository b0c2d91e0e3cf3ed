/*
 * Binder callback the install code reports to, built on BinderCalls, whose Stub and asInterface
 * both key on IPackageInstallCallback.class.
 */
package com.dralerio.droidplugin.pm;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import lanrovex.BinderCalls;

/**
 * Progress of an install into the container: onStarted, onProgress (0..100), then onFinished.
 */
public interface IPackageInstallCallback extends IInterface {
    void onStarted(String packageName) throws RemoteException;

    void onProgress(String packageName, int progress) throws RemoteException;

    /**
     * Unlike the other two methods it declares no RemoteException, so callers need not catch one
     * around it.
     */
    void onFinished(String packageName, boolean succeeded);

    abstract class Stub extends BinderCalls.Stub implements IPackageInstallCallback {
        public Stub() {
            super(IPackageInstallCallback.class);
        }

        public static IPackageInstallCallback asInterface(IBinder obj) {
            return BinderCalls.asInterface(obj, IPackageInstallCallback.class);
        }
    }
}
