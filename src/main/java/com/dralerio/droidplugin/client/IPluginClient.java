/*
 * Lists the calls the host makes into one plugin process: bookkeeping for its services'
 * connections, stopping or killing it, and replaying bridged PendingIntents, activity results and
 * finishes there. Stub hands this interface's class to BinderCalls, and asInterface turns a binder
 * into the same interface through it.
 */
package com.dralerio.droidplugin.client;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import lanrovex.BinderCalls;

/**
 * The binder of a plugin process (DockerClient), through which the host reaches it.
 */
public interface IPluginClient extends IInterface {
    /**
     * DockerClient answers with the binding count of the service bound under that intent type,
     * else 0.
     */
    int getMIMEType(String type) throws RemoteException;

    void bindService(IPluginClient caller, IBinder token, ComponentName service) throws RemoteException;

    void unbindService(IPluginClient caller, IBinder token) throws RemoteException;

    boolean stopService(ComponentName service, int flag) throws RemoteException;

    void forceKill() throws RemoteException;

    void dealPendingIntent(int type, IBinder token, Bundle info) throws RemoteException;

    void dealForResult(IBinder resultTo, String resultWho, int requestCode, Intent data) throws RemoteException;

    void notifyClearActivity(IBinder token) throws RemoteException;

    abstract class Stub extends BinderCalls.Stub implements IPluginClient {
        public Stub() {
            super(IPluginClient.class);
        }

        public static IPluginClient asInterface(IBinder obj) {
            return BinderCalls.asInterface(obj, IPluginClient.class);
        }
    }
}
