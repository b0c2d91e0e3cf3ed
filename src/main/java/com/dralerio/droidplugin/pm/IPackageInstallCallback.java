package com.dralerio.droidplugin.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import lanrovex.BinderCalls;

/**
 * Progress of an install into the container: onStarted, onProgress (0..100), then onFinished.
 */
public interface IPackageInstallCallback extends IInterface {
    void onStarted(String packageName) throws RemoteException;

    void onProgress(String packageName, int progress) throws RemoteException;

    void onFinished(String packageName, boolean succeeded);

    abstract class Stub extends Binder implements IPackageInstallCallback {
        private static final String DESCRIPTOR = "com.dralerio.droidplugin.pm.IPackageInstallCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPackageInstallCallback asInterface(IBinder obj) {
            return BinderCalls.asInterface(obj, DESCRIPTOR, IPackageInstallCallback.class);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return BinderCalls.onTransact(this, IPackageInstallCallback.class, DESCRIPTOR, code, data, reply)
                    || super.onTransact(code, data, reply, flags);
        }
    }
}
