/*
 * Implements the engine's binder interface in the host process. The abstract methods are the
 * process manager's side. Each public overload that a plugin process calls reads
 * Binder.getCallingPid/getCallingUid on the binder thread and passes them on, because those values
 * are only meaningful during the incoming call. init must run before any call that reaches
 * pluginManager. The only state held here is the service record id map; besides that, the class
 * trims package-change actions from receiver filters and redelivers broadcasts to receivers of
 * apps that are not running.
 */
package lanrovex;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.client.IPluginClient;
import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.dralerio.droidplugin.pm.PluginComponentInfo;
import com.dralerio.droidplugin.pm.PluginManager;
import com.dralerio.droidplugin.pm.ProcessStubInfo;
import com.dralerio.helper.Log;
import com.qihoo.msdocker.MSDocker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host side of the engine binder. Package calls go to the PluginManager; process calls go to
 * the process manager (PluginProcessManager), with the caller's pid and uid added. A plugin
 * process that registers its application callback is watched: its death reaches onProcessDied.
 */
public abstract class BaseProcessManager extends IPluginService.Stub {
    private static final String TAG = "BaseProcessManager";
    protected final Context context;
    protected PluginManager pluginManager;
    /**
     * Keys have the form "userId/package/name" and values start at 1. Access is synchronized on
     * the map, because binder calls arrive on several threads.
     */
    private final Map<String, Integer> serviceRecordIds = new HashMap<>();

    public BaseProcessManager(Context context) {
        this.context = context;
    }

    /**
     * Stores the manager that every package call below forwards to; it must run before the first
     * such call. killPluginProcesses is not read here.
     */
    public void init(PluginManager pm, boolean killPluginProcesses) {
        pluginManager = pm;
    }

    /**
     * Protected, so a subclass can extend the base reaction, which only logs the dead process.
     */
    protected void onProcessDied(ProcessDeathInfo info) {
        Log.i(TAG, "plugin process %d (%s) of user %d died", info.pid, info.processName, info.userId);
    }

    /**
     * cpid and cuid come from the registering binder call. They are captured as finals because no
     * binder call is in progress when binderDied later runs.
     */
    public boolean registerApplicationCallback(final int cpid, final int cuid, int processType, final ProcessStubInfo stubInfo, IBinder token,
                                               int copyIndex) {
        try {
            // Ties the callback to the client's token: when that process dies, binderDied reports
            // it with the values captured at registration.
            token.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    onProcessDied(new ProcessDeathInfo(cpid, cuid, stubInfo.userId, stubInfo.stubProcessName));
                }
            }, 0);
            return true;
        } catch (RemoteException e) {
            onProcessDied(new ProcessDeathInfo(cpid, cuid, stubInfo.userId, stubInfo.stubProcessName));
            return false;
        }
    }

    // The process manager's side, implemented by PluginProcessManager.
    public abstract ProviderInfo selectStubProvider(int cpid, int cuid, PluginComponentInfo client, int userId);

    public abstract ProcessQueryResult<ActivityManager.RunningAppProcessInfo> getRunningProcesses(String packageName, int userId);

    public abstract ServiceInfo selectStubService(int cpid, int cuid, PluginComponentInfo client, int userId);

    public abstract void removeActivityCallback(int pid, int callingUid, IActivityCallback callback, int userId);

    public abstract void addActivityCallback(String targetPkg, IActivityCallback callback, int userId);

    public abstract boolean isAppAlive(ActivityInfo info, int pid, int callingUid, int userId);

    public abstract int movePluginAppTaskToFront(Intent intent, ActivityInfo info, int pid, int callingUid, int userId);

    public abstract void onApplicationCreate(int pid, int callingUid, String packageName, String processName, int userId);

    public abstract void onLaunchActivity(int cpid, int cuid, String targetPkg, int userId);

    public abstract void onActivityCreated(int cpid, int cuid, ActivityInfo targetInfo, ActivityInfo stubInfo, IBinder token, int taskId, int userId);

    public abstract void onActivityResume(int cpid, int cuid, ActivityInfo activityInfo, int userId);

    public abstract void onActivityFirstFrame(int cpid, int cuid, ActivityInfo targetInfo, int userId);

    public abstract void onActivityDestroyed(int cpid, int cuid, ActivityInfo targetInfo, ActivityInfo stubInfo, IBinder token, int userId);

    public abstract void onActivityStarted(int cpid, int cuid, ActivityInfo targetInfo, ActivityInfo stubInfo, Intent extraIntent, int userId);

    public abstract void onServiceCreated(int cpid, int cuid, String targetPkg, String serviceName, ServiceInfo stubInfo, int userId);

    public abstract void onServiceDestroyed(int cpid, int cuid, ServiceInfo targetInfo, ServiceInfo stubInfo, int userId);

    public abstract void onProviderCreated(int cpid, int cuid, ProviderInfo targetInfo, ProviderInfo stubInfo, int userId);

    public abstract void registerProcess(int cpid, int cuid, String stubProc, String targProc, String targPack, IBinder client, int refCnt, int userId);

    public abstract List<String> getPackageNamesForPid(int pid, int userId);

    public abstract ActivityInfo resolveStubActivity(int pid, int uid, ActivityInfo target, Intent targetIntent, IBinder token, int requestCode, int userId);

    public abstract ActivityInfo selectStubActivity(PluginComponentInfo cc, int userId) throws RemoteException;

    public abstract int getMIMEType(IPluginClient cc, PluginComponentInfo service, String type, int userId);

    public abstract void bindService(IPluginClient cc, PluginComponentInfo service, IBinder token, ComponentName component, int userId);

    public abstract void unbindService(IPluginClient cc, PluginComponentInfo service, IBinder token, int userId);

    public abstract boolean stopService(Intent targetIntent, PluginComponentInfo service, int flag, int userId);

    public abstract Intent registerReceiver(int pid, String packageName, IntentFilter filter, IBinder receiver, String broadcastPermission,
                                            String scheduler, String processName, int userId);

    public abstract int broadcastIntent(int pid, Intent intent, IBinder result, String resultData, List<ResolveInfo> send, Bundle resultExtras,
                                        String[] perm, boolean serialized, int userId);

    public abstract void requestForceStop(int permInfoFlags, int userId);

    public abstract void serviceDoneExecuting(IBinder token, boolean hasBinded, int userId);

    public abstract int startActivity(Intent intent, ActivityInfo targetInfo, IBinder callerBinder, int requestCode, Bundle options,
                                      IActivityCallback callback, int userId);

    public abstract boolean killProcessesByName(Set<String> targetProcessNames, int userId);

    public abstract boolean killBackgroundProcessesByName(Set<String> targetProcessNames, int userId);

    public abstract void killAllProcesses();

    public abstract IPluginClient getClient(String packageName, int userId);

    public abstract IPluginClient getAliveClient(String packageName, int callingPid, int userId, String processName);

    public abstract int killPackageProcesses(String pkg, int userId);

    public abstract int getProcessUid(int pid, int userId);

    public abstract int getVUidForIntentSender(IBinder sender, int userId);

    public abstract int getProcessCount(int userId);

    public abstract Map<String, List<Integer>> getPackagePids(int userId);

    public abstract String getTopPackage(int userId);

    public abstract ComponentName[] getRunningServices(String processName, int userId);

    public abstract ActivityToken resolveActivityToken(ActivityToken token, int userId);

    public abstract void clearSenderRecords(int cpid, String cpkg, int userId);

    public abstract void removeSenderRecord(int cpid, String cpkg, int suid, String spkg, int userId);

    public abstract int countSenderRecords(String spkg, int userId);

    public abstract void killOtherPackageProcesses(Intent targetIntent, String callingPackage, int userId);

    public abstract ServiceInfo getStubServiceInfo(int pid, int callingUid, ServiceInfo service, int userId);

    public abstract boolean handleUserRemoval(int userId, boolean removing);

    public abstract List<Integer> getUserIds();

    // IPluginService: container packages.
    @Override
    public PackageInfo getPackageInfo(String packageName, int flags, int userId) {
        // Package calls pass userId through unchanged, so one package can be queried separately
        // for each container user.
        return pluginManager.getPackageInfo(packageName, flags, userId);
    }

    @Override
    public void installPackage(String apkPath, int flags, IPackageInstallCallback callback, int userId) {
        pluginManager.installPackage(apkPath, flags, callback, userId);
    }

    @Override
    public void installPackageFromSys(PackageInfo info, int userId, IPackageInstallCallback callback) {
        pluginManager.installPackageFromSys(info, userId, callback);
    }

    @Override
    public int getInstallType(String packageName, int userId) {
        return pluginManager.getInstallType(packageName, userId);
    }

    @Override
    public Bundle getAppStorageInfo(String packageName, int userId) {
        return pluginManager.getAppStorageInfo(packageName, userId);
    }

    @Override
    public boolean isPluginInstalled(String packageName, int userId) {
        return pluginManager.isPluginInstalled(packageName, userId);
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) {
        return pluginManager.getApplicationInfo(packageName, flags, userId);
    }

    @Override
    public ServiceInfo getServiceInfo(ComponentName component, int flags, int userId) {
        return pluginManager.getServiceInfo(component, flags, userId);
    }

    @Override
    public ActivityInfo resolveActivityInfo(int callingUid, Intent intent, int flags, int userId) {
        return pluginManager.resolveActivityInfo(callingUid, intent, flags, userId);
    }

    @Override
    public ServiceInfo resolveServiceInfo(int callingUid, Intent intent, int flags, int userId) {
        return pluginManager.resolveServiceInfo(callingUid, intent, flags, userId);
    }

    @Override
    public ProviderInfo resolveContentProvider(int callingUid, String authority, int flags, int userId) {
        return pluginManager.resolveContentProvider(callingUid, authority, flags, userId);
    }

    @Override
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags, int userId) {
        return pluginManager.queryIntentActivities(intent, resolvedType, flags, userId);
    }

    @Override
    public List<ResolveInfo> queryBroadcastReceivers(int callingUid, Intent intent, String resolvedType, int flags, int userId) {
        return pluginManager.queryBroadcastReceivers(callingUid, intent, resolvedType, flags, userId);
    }

    @Override
    public List<IntentFilter> getReceiverIntentFilters(ActivityInfo receiver, int userId) {
        return pluginManager.getReceiverIntentFilters(receiver, userId);
    }

    @Override
    public int getVirtualUid(String packageName, int uid, int userId) {
        return pluginManager.getVUid(packageName, uid, userId);
    }

    @Override
    public void clearAppData(int callingUid, String packageName, int userId) {
        // The package's processes are killed first, so no running copy of the app can keep writing
        // while its data is cleared.
        killPackageProcesses(packageName, userId);
        pluginManager.clearAppData(packageName, userId);
    }

    /**
     * observer is the caller's IPackageDataObserver (as its binder when it came from another
     * process); it hears the outcome.
     */
    @Override
    public void clearApplicationUserData(String packageName, Object observer, int userId) {
        // callingUid -1 is passed because this path carries no caller uid of its own.
        clearAppData(-1, packageName, userId);
        // A caller in the same process can pass the observer object itself. One that came over
        // binder arrives as an IBinder and is wrapped by asInterface.
        IPackageDataObserver dataObserver = observer instanceof IBinder ? IPackageDataObserver.Stub.asInterface((IBinder) observer)
                : (IPackageDataObserver) observer;
        if (dataObserver != null) {
            try {
                // Success is reported without a check, because clearAppData gives no result to
                // test.
                dataObserver.onRemoveCompleted(packageName, true);
            } catch (RemoteException e) {
                Log.w(TAG, "clearApplicationUserData observer gone: " + e);
            }
        }
    }

    @Override
    public String getUidProperty(int vuid, int pid, String key, int userId) {
        return pluginManager.getUidProperty(vuid, pid, key, userId);
    }

    @Override
    public void setUidProperty(int vuid, int pid, String key, String value, int userId) {
        pluginManager.setUidProperty(vuid, pid, key, value, userId);
    }

    @Override
    public String getConfig(String key) {
        return pluginManager.getConfig(key);
    }

    /**
     * 1 while the container runs its apps as separate devices (MSDocker.isMultipleDeviceEnabled):
     * accounts and Google services are then virtualised too.
     */
    @Override
    public int getMode() {
        // A plain flag read: 1 or 0, computed anew on each call.
        return MSDocker.isMultipleDeviceEnabled ? 1 : 0;
    }

    /**
     * Container apps do not hear the phone's own package changes: a filter with those actions
     * comes back without them (null when it has none).
     */
    @Override
    public IntentFilter fixIntentFilter(IntentFilter filter) {
        // fix becomes true if the filter holds any listed action; a single match is enough.
        boolean fix = false;
        for (String action : PackageWhitelists.PACKAGE_CHANGE_ACTIONS) {
            fix |= filter.hasAction(action);
        }
        // null means the filter needs no change, which is different from returning a rebuilt
        // filter.
        if (!fix) {
            return null;
        }
        // The copy keeps the priority, the unlisted actions, the categories and the schemes. If
        // every action was listed, the copy has no actions, and an IntentFilter with no actions
        // matches no intent.
        IntentFilter fixed = new IntentFilter();
        fixed.setPriority(filter.getPriority());
        for (int i = 0; i < filter.countActions(); i++) {
            if (!PackageWhitelists.PACKAGE_CHANGE_ACTIONS.contains(filter.getAction(i))) {
                fixed.addAction(filter.getAction(i));
            }
        }
        for (int i = 0; i < filter.countCategories(); i++) {
            fixed.addCategory(filter.getCategory(i));
        }
        for (int i = 0; i < filter.countDataSchemes(); i++) {
            fixed.addDataScheme(filter.getDataScheme(i));
        }
        return fixed;
    }

    // IPluginService: running container apps.
    @Override
    public void iniProcessAndApplication(String packageName, Intent launchIntent, IActivityCallback callback, int userId) {
        // When launchIntent is null or resolves to nothing, the process name falls back to the
        // package name, which is an app's default process.
        ActivityInfo info = launchIntent != null ? pluginManager.resolveActivityInfo(-1, launchIntent, 0, userId) : null;
        String processName = info != null ? info.processName : packageName;
        // The callback is registered before any start, so it is in place when the app process
        // reports back.
        if (callback != null) {
            addActivityCallback(packageName, callback, userId);
        }
        // A live process only gets onApplicationCreate recorded for the caller. Otherwise,
        // including when the launch intent did not resolve, a stub process is started for it.
        if (info != null && isAppAlive(info, Binder.getCallingPid(), Binder.getCallingUid(), userId)) {
            onApplicationCreate(Binder.getCallingPid(), Binder.getCallingUid(), packageName, processName, userId);
        } else {
            startProviderProcess(packageName, processName, userId);
        }
    }

    @Override
    public int startMainActivityByService(Intent launchIntent, IBinder resultTo, int requestCode, Bundle options, IActivityCallback callback,
                                          int userId) {
        ActivityInfo info = pluginManager.resolveActivityInfo(-1, launchIntent, 0, userId);
        if (info == null) {
            // -1 when the intent resolves to no container activity. Otherwise the result comes
            // from startActivity.
            return -1;
        }
        return startActivity(launchIntent, info, resultTo, requestCode, options, callback, userId);
    }

    @Override
    public boolean isAppAlive(Intent launchIntent, int userId) {
        ActivityInfo info = pluginManager.resolveActivityInfo(-1, launchIntent, 0, userId);
        // Unresolvable intents count as not alive.
        return info != null && isAppAlive(info, Binder.getCallingPid(), Binder.getCallingUid(), userId);
    }

    @Override
    public void removeActivityCallback(IActivityCallback callback, int userId) {
        // Callbacks are keyed by the caller's pid and uid, which are read here on the binder
        // thread.
        removeActivityCallback(Binder.getCallingPid(), Binder.getCallingUid(), callback, userId);
    }

    @Override
    public int broadcastIntent(int callingPid, Intent intent, IBinder resultTo, String resultData, Bundle resultExtras, int userId) {
        // A plain broadcast: no explicit receiver list, no permissions, not serialized.
        return broadcastIntent(callingPid, intent, resultTo, resultData, null, resultExtras, null, false, userId);
    }

    /**
     * A container app sent this broadcast through the system (wrapped); the manifest receivers of
     * apps that are not running would miss it, so they get it from here.
     */
    @Override
    public void recordBroadcast(Intent intent, Intent wrapped, String resolvedType) {
        // The container user id travels in an extra of the wrapper intent; when it is missing,
        // user 0 is used.
        int userId = wrapped.getIntExtra("_docker_|_userid_", 0);
        List<ResolveInfo> stopped = new ArrayList<>();
        // -2 is passed as the calling uid here, and as the pid in the redelivery below.
        for (ResolveInfo info : pluginManager.queryBroadcastReceivers(-2, intent, resolvedType, 0, userId)) {
            ActivityInfo receiver = info.activityInfo;
            // A receiver without its own process name runs in its package's default process.
            String processName = receiver.processName != null ? receiver.processName : receiver.packageName;
            // A receiver counts as stopped when no live client exists for its package and process.
            // The check is made per receiver, so one broadcast can reach some apps from here and
            // others through the system.
            if (getAliveClient(receiver.packageName, Binder.getCallingPid(), userId, processName) == null) {
                stopped.add(info);
            }
        }
        // Redelivers only when at least one receiver was stopped, passing them as the explicit
        // receiver list.
        if (!stopped.isEmpty()) {
            broadcastIntent(-2, intent, null, null, stopped, null, null, false, userId);
        }
    }

    /**
     * The stub selections give null when no stub is free (the process manager throws then).
     */
    @Override
    public ServiceInfo selectStubService(ServiceInfo target, int userId) {
        // The target is wrapped in PluginComponentInfo. Any exception, including the one thrown
        // when no stub is free, is logged and becomes null.
        try {
            return selectStubService(Binder.getCallingPid(), Binder.getCallingUid(), new PluginComponentInfo(target), userId);
        } catch (Exception e) {
            Log.e(TAG, "no stub service for " + target.name, e);
            return null;
        }
    }

    @Override
    public ProviderInfo selectStubProvider(ProviderInfo target, String authority, int userId) {
        try {
            return selectStubProvider(Binder.getCallingPid(), Binder.getCallingUid(), new PluginComponentInfo(target), userId);
        } catch (Exception e) {
            Log.e(TAG, "no stub provider for " + authority, e);
            return null;
        }
    }

    @Override
    public ActivityInfo selectStubActivity(ActivityInfo target, Intent intent, IBinder resultTo, int requestCode, int userId) {
        try {
            // Activities go through resolveStubActivity rather than the abstract
            // selectStubActivity, because it also takes the intent, result token and request code.
            return resolveStubActivity(Binder.getCallingPid(), Binder.getCallingUid(), target, intent, resultTo, requestCode, userId);
        } catch (Exception e) {
            Log.e(TAG, "no stub activity for " + target.name, e);
            return null;
        }
    }

    @Override
    public ActivityInfo selectStubActivityForCaller(int callingUid, Intent intent, IBinder resultTo, int requestCode, int userId) {
        // Resolves with the caller's uid first. When nothing matches, null is returned without
        // asking for a stub.
        ActivityInfo target = pluginManager.resolveActivityInfo(callingUid, intent, 0, userId);
        return target != null ? selectStubActivity(target, intent, resultTo, requestCode, userId) : null;
    }

    /**
     * Starts the stub process reserved for this app process (its Application is made there by
     * PluginApplication). Nothing happens when no stub is free.
     */
    @Override
    public void startProviderProcess(String packageName, String processName, int userId) {
        try {
            // The component info names only the package and process, so the stub is chosen per
            // process. A null stub fails on the next line inside the same try, so this method does
            // not throw to its caller.
            ServiceInfo stub = selectStubService(Binder.getCallingPid(), Binder.getCallingUid(),
                    new PluginComponentInfo(packageName, processName, null), userId);
            // Starting the stub service makes the system create the stub's process.
            context.startService(new Intent().setClassName(stub.packageName, stub.name));
        } catch (Exception e) {
            Log.e(TAG, "cannot start " + processName + " of user " + userId, e);
        }
    }

    /**
     * A number for each container service of each user, stable while the host runs.
     */
    @Override
    public int getServiceRecordId(ServiceInfo service, String name, int userId) {
        // Example: user 0, package com.example.app, name .Sync gives the key
        // "0/com.example.app/.Sync". The first new key gets 1 and the next new key gets 2; asking
        // for the first key again returns 1.
        String key = userId + "/" + service.packageName + "/" + name;
        synchronized (serviceRecordIds) {
            Integer id = serviceRecordIds.get(key);
            if (id == null) {
                // size()+1 yields a fresh number because this map only grows. The whole
                // lookup-and-insert runs under the lock, so two threads cannot receive the same
                // id.
                id = serviceRecordIds.size() + 1;
                serviceRecordIds.put(key, id);
            }
            return id;
        }
    }

    @Override
    public void onServiceBind(ServiceInfo service, IBinder connection, ComponentName component, int userId) {
        // Binding is recorded with a null client, together with the caller's connection binder and
        // the component.
        bindService(null, new PluginComponentInfo(service), connection, component, userId);
    }

    @Override
    public void onServiceUnbind(ServiceInfo service, IBinder connection, int userId) {
        unbindService(null, new PluginComponentInfo(service), connection, userId);
    }

    @Override
    public boolean stopService(Intent intent, ServiceInfo service, int startId, int userId) {
        // A null service passes through as null component info.
        return stopService(intent, service != null ? new PluginComponentInfo(service) : null, startId, userId);
    }

    @Override
    public ComponentName[] getServicesInProcess(String processName, int userId) {
        return getRunningServices(processName, userId);
    }

    @Override
    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(String packageName, int userId) {
        // Only the list is returned; the rest of the query result is dropped.
        return getRunningProcesses(packageName, userId).list;
    }

    @Override
    public void forceStopPackage(String packageName, int userId) {
        // Force stop here means killing every process of the package.
        killPackageProcesses(packageName, userId);
    }

    @Override
    public void killApplicationProcess(String processName, int userId) {
        // Builds a one-name set for the set-based kill call.
        Set<String> names = new HashSet<>();
        names.add(processName);
        killProcessesByName(names, userId);
    }

    @Override
    public void killBackgroundProcesses(String packageName, int userId) {
        Set<String> names = new HashSet<>();
        // Collects the names of the package's running processes. With none, no kill call is made.
        for (ActivityManager.RunningAppProcessInfo info : getRunningAppProcesses(packageName, userId)) {
            names.add(info.processName);
        }
        if (!names.isEmpty()) {
            killBackgroundProcessesByName(names, userId);
        }
    }

    @Override
    public ActivityToken filterTasks(ActivityToken token, int userId) {
        return resolveActivityToken(token, userId);
    }

    @Override
    public int getUidForIntentSender(IBinder sender, int userId) {
        return getVUidForIntentSender(sender, userId);
    }

    // IPluginService: reports of the plugin processes.
    @Override
    public ProcessStubInfo getProcessStubInfo(String stubProcessName) {
        // A static lookup by stub process name; it needs no caller identity.
        return ComponentResolver.getStubInfo(stubProcessName);
    }

    @Override
    public void registerProcess(String stubProc, String targProc, String targPkg, IBinder client, int refCnt, int userId) {
        // From here on, each overload adds the caller's pid and uid, read on the binder thread,
        // and passes them to the process manager's side.
        registerProcess(Binder.getCallingPid(), Binder.getCallingUid(), stubProc, targProc, targPkg, client, refCnt, userId);
    }

    @Override
    public boolean registerApplicationCallback(int processType, ProcessStubInfo stubInfo, IBinder token, int copyIndex) {
        return registerApplicationCallback(Binder.getCallingPid(), Binder.getCallingUid(), processType, stubInfo, token, copyIndex);
    }

    @Override
    public void onApplicationCreate(String packageName, String processName, int userId) {
        onApplicationCreate(Binder.getCallingPid(), Binder.getCallingUid(), packageName, processName, userId);
    }

    @Override
    public void onLaunchActivity(String packageName, int userId) {
        onLaunchActivity(Binder.getCallingPid(), Binder.getCallingUid(), packageName, userId);
    }

    @Override
    public void onActivityCreated(ActivityInfo target, ActivityInfo stub, IBinder token, int taskId, int userId) {
        onActivityCreated(Binder.getCallingPid(), Binder.getCallingUid(), target, stub, token, taskId, userId);
    }

    @Override
    public void onActivityStarted(ActivityInfo target, ActivityInfo stub, Intent intent, int userId) {
        onActivityStarted(Binder.getCallingPid(), Binder.getCallingUid(), target, stub, intent, userId);
    }

    @Override
    public void onActivityResume(ActivityInfo target, int userId) {
        onActivityResume(Binder.getCallingPid(), Binder.getCallingUid(), target, userId);
    }

    @Override
    public void onActivityFirstFrame(ActivityInfo target, int userId) {
        onActivityFirstFrame(Binder.getCallingPid(), Binder.getCallingUid(), target, userId);
    }

    @Override
    public void onActivityDestroyed(ActivityInfo target, ActivityInfo stub, IBinder token, int userId) {
        onActivityDestroyed(Binder.getCallingPid(), Binder.getCallingUid(), target, stub, token, userId);
    }

    @Override
    public void onServiceCreated(String packageName, String serviceName, ServiceInfo stub, int userId) {
        onServiceCreated(Binder.getCallingPid(), Binder.getCallingUid(), packageName, serviceName, stub, userId);
    }

    @Override
    public void onServiceDestroyed(ServiceInfo target, ServiceInfo stub, int userId) {
        onServiceDestroyed(Binder.getCallingPid(), Binder.getCallingUid(), target, stub, userId);
    }

    @Override
    public void onProviderCreated(ProviderInfo target, ProviderInfo stub, int userId) {
        onProviderCreated(Binder.getCallingPid(), Binder.getCallingUid(), target, stub, userId);
    }

    @Override
    public Intent registerReceiver(String packageName, IntentFilter filter, IBinder receiver, String permission, String scheduler,
                                   String processName, int userId) {
        // The receiver registration passes the caller's pid only, not its uid.
        return registerReceiver(Binder.getCallingPid(), packageName, filter, receiver, permission, scheduler, processName, userId);
    }
}
