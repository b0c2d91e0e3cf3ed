package com.dralerio.droidplugin.client;

import android.app.IServiceConnection;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.dralerio.droidplugin.pm.PluginPackageManager;
import com.dralerio.droidplugin.stub.PluginStub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lanrovex.DockerIntents;

/**
 * The plugin services this process runs inside stub services, and the app's connections to
 * plugin services, wrapped so they report the plugin component rather than the stub.
 */
public class ServiceConnectionRegistry {
    private static final ServiceConnectionRegistry INSTANCE = new ServiceConnectionRegistry();
    /** App connection binder -> (service info, the wrapper the system holds). */
    private final Map<IBinder, Pair<ServiceInfo, IServiceConnection>> connections = new HashMap<>();
    /**
     * Plugin component -> its running record; one record per component in this process.
     */
    private final Map<ComponentName, ServiceConnectionRecord> services = new HashMap<>();
    /**
     * The last stub service seen; it is stopped when the final plugin service here is destroyed.
     */
    private Service stub;

    public static ServiceConnectionRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized IServiceConnection wrap(IServiceConnection connection, ServiceInfo info) {
        Pair<ServiceInfo, IServiceConnection> pair = Pair.create(info, (IServiceConnection) new Connection(connection, info));
        // Wrapping the same connection again replaces the earlier entry.
        connections.put(connection.asBinder(), pair);
        return pair.second;
    }

    /** (ServiceInfo, wrapper) for an app connection wrapped before, else null; the entry is dropped. */
    public synchronized Pair unwrap(IServiceConnection connection) {
        return connections.remove(connection.asBinder());
    }

    /** Posts or takes down the notification of a plugin service's foreground state. */
    public void update(ServiceToken token) {
        NotificationManager nm = (NotificationManager) DockerClient.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Foreground with a notification posts it under foregroundId; otherwise it is cancelled,
        // unless keepNotification is set or the id is 0.
        if (token.isForeground && token.foregroundNotification != null) {
            nm.notify(token.foregroundId, token.foregroundNotification);
        } else if (!token.keepNotification && token.foregroundId != 0) {
            nm.cancel(token.foregroundId);
        }
    }

    /** The plugin service a stub intent names, created on first use; null when it cannot be. */
    private synchronized ServiceConnectionRecord obtain(Service stubService, Intent stubIntent) {
        DockerIntents target = DockerIntents.parseServiceIntent(stubIntent, DockerClient.getMyUserId());
        // Null when the stub intent names no plugin service, such as the host only starting this
        // process.
        if (target == null) return null;
        stub = stubService;
        ServiceConnectionRecord record = services.get(target.component);
        if (record == null) {
            record = new ServiceConnectionRecord();
            record.component = target.component;
            // A service that cannot be created is not stored, so the next start tries again.
            if (PluginClientHelper.getInstance().createService(target, record) == null) return null;
            services.put(target.component, record);
            record.info = (ServiceInfo) target.info;
            // May be null when the stub service is missing from the host's manifest.
            record.stubInfo = stubInfo(stubService);
            PluginPackageManager.getInstance().onServiceCreated(record.info.packageName, record.info.name, record.stubInfo,
                    DockerClient.getMyUserId());
        }
        // a bridged PendingIntent's extras come as "_docker_|_base_"/"_docker_|_fill_in_" (parseLaunchExtras)
        record.intent = DockerIntents.injectClassLoader(target.intent, record.service.getClassLoader());
        record.lastActivityTime = System.currentTimeMillis();
        return record;
    }

    public int onStartCommand(Service stubService, Intent stubIntent, int flags, int startId) {
        ServiceConnectionRecord record = obtain(stubService, stubIntent);
        if (record == null) {
            // the host's start of this process, or a service that cannot be made
            synchronized (this) {
                // Stops the stub only when no plugin service runs here; with startId, a later
                // start keeps it alive.
                if (services.isEmpty()) stubService.stopSelf(startId);
            }
            return Service.START_NOT_STICKY;
        }
        record.started = true;
        // Kept for stopSelf(startId): only the latest id stops the service.
        record.lastStartId = startId;
        return record.service.onStartCommand(record.intent, flags, startId);
    }

    public IBinder onBind(Service stubService, Intent stubIntent) {
        ServiceConnectionRecord record = obtain(stubService, stubIntent);
        if (record == null) return null;
        // The bind intent's type keys countBindings (getMIMEType).
        record.bindType = stubIntent.getType();
        return record.service.onBind(record.intent);
    }

    public boolean onUnbind(Intent stubIntent) {
        ServiceConnectionRecord record = find(stubIntent);
        if (record == null) return false;
        boolean rebind = record.service.onUnbind(record.intent);
        // A service that was only bound, never started, ends with its unbind.
        if (!record.started) destroy(record);
        return rebind;
    }

    public void onDestroy() {
        synchronized (this) {
            // Cleared first, so destroy never calls stopSelf on a stub already being destroyed.
            stub = null;
        }
        // A copy, since destroy removes entries from services.
        for (ServiceConnectionRecord record : snapshot()) destroy(record);
    }

    /** Served for the host (IPluginClient): a connection to a plugin service of this process. */
    synchronized void bind(ComponentName component, IBinder token) {
        ServiceConnectionRecord record = services.get(component);
        if (record != null) record.bindings.add(token);
    }

    synchronized void unbind(IBinder token) {
        // The token is removed from every record; an unknown token does nothing.
        for (ServiceConnectionRecord record : services.values()) record.bindings.remove(token);
    }

    /** stopService (startId < 0) or stopSelf(startId); a service still bound keeps running. */
    boolean stop(ComponentName component, int startId) {
        ServiceConnectionRecord record;
        synchronized (this) {
            record = services.get(component);
            // A startId other than the latest is refused, as stopSelf(startId) does.
            if (record == null || (startId >= 0 && startId != record.lastStartId)) return false;
            record.started = false;
            // Still bound: it keeps running and ends on its unbind, since started is now false.
            if (!record.bindings.isEmpty()) return true;
        }
        // Outside the lock: destroy takes it itself and then posts to the main thread.
        destroy(record);
        return true;
    }

    /** The number of connections to the service bound under that intent type. */
    synchronized int countBindings(String type) {
        for (ServiceConnectionRecord record : services.values()) {
            // The first record of a matching type wins; a null type gives 0.
            if (type != null && type.equals(record.bindType)) return record.bindings.size();
        }
        return 0;
    }

    private synchronized ServiceConnectionRecord find(Intent stubIntent) {
        DockerIntents target = DockerIntents.parseServiceIntent(stubIntent, DockerClient.getMyUserId());
        return target != null ? services.get(target.component) : null;
    }

    /** The stub service's own ServiceInfo (the host's manifest entry). */
    private static ServiceInfo stubInfo(Service stubService) {
        try {
            return stubService.getPackageManager().getServiceInfo(new ComponentName(stubService, stubService.getClass()), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private synchronized ArrayList<ServiceConnectionRecord> snapshot() {
        return new ArrayList<>(services.values());
    }

    private void destroy(ServiceConnectionRecord record) {
        Service last = null;
        synchronized (this) {
            // Only the first destroy of a record passes here, so onDestroy runs once.
            if (services.remove(record.component) == null) return;
            // Only the last plugin service leaving stops the stub.
            if (services.isEmpty()) last = stub;
        }
        final Service stopped = last;
        // Service callbacks run on the main thread, where the system would call them.
        DockerClient.runOnMain(() -> {
            record.service.onDestroy();
            PluginPackageManager.getInstance().onServiceDestroyed(record.info, record.stubInfo, DockerClient.getMyUserId());
            if (record.isForeground) {
                // Both cleared, so update cancels the notification.
                record.isForeground = record.keepNotification = false;
                update(record);
            }
            if (stopped != null) stopped.stopSelf();
        });
    }

    /** A service token of this process (see PluginStub), with the foreground state of its service. */
    public static class ServiceToken extends PluginStub {
        public ComponentName component;
        public long lastActivityTime;
        public boolean isForeground;
        public boolean keepNotification;
        public int foregroundId;
        public Notification foregroundNotification;
    }

    /** A plugin service running here; it is the token its Service was attached with. */
    public static class ServiceConnectionRecord extends ServiceToken {
        public Service service;
        Intent intent;
        ServiceInfo info, stubInfo;
        String bindType;
        boolean started;
        int lastStartId;
        final Set<IBinder> bindings = new HashSet<>();
    }

    private static class Connection extends IServiceConnection.Stub {
        private final IServiceConnection base;
        private final ComponentName component;

        Connection(IServiceConnection base, ServiceInfo info) {
            this.base = base;
            this.component = new ComponentName(info.packageName, info.name);
        }

        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException {
            // The name the system passes is the stub's; the app is given the plugin component
            // instead.
            base.connected(component, service, dead);
        }
    }
}
