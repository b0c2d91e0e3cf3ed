package com.dralerio.droidplugin.client;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import lanrovex.BinderCalls;

/**
 * What the host tells a launcher about one container app's launch (lanrovex.PluginProcessManager
 * fans it out). A true return from onActivityFirstFrame or onActivityDestroy unregisters the
 * callback.
 */
public interface IActivityCallback extends IInterface {
    /**
     * Calls cross processes; each throws RemoteException once the launcher's process is gone.
     */
    void onColdLaunch(boolean coldLaunch, Intent intent, String packageName, String processName, boolean alive) throws RemoteException;

    void onLaunchActivity() throws RemoteException;

    void onActivityCreate() throws RemoteException;

    void onActivityResume() throws RemoteException;

    boolean onActivityFirstFrame(ActivityInfo info) throws RemoteException;

    boolean onActivityDestroy() throws RemoteException;

    void onApplicationCreate(String packageName, String processName) throws RemoteException;

    abstract class Stub extends BinderCalls.Stub implements IActivityCallback {
        /**
         * BinderCalls is given this interface class, so both sides must share the same method
         * declarations.
         */
        public Stub() {
            super(IActivityCallback.class);
        }

        public static IActivityCallback asInterface(IBinder obj) {
            return BinderCalls.asInterface(obj, IActivityCallback.class);
        }
    }
}
