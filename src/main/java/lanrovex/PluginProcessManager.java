/*
 * Tracks plugin processes that run inside stub processes, and maps each plugin activity, service
 * and provider onto a stub component. Each user id gets its own ProcessTable, ComponentResolver,
 * ActivityStack, ReceiverManager and PendingIntentManager, created on first request. A launch
 * request enters through startActivity, is queued on MessageHandler, and is then replayed by
 * handleLaunchActivity, which picks a stub through resolveStubActivity while holding both the
 * instance monitor and processStartLock. Lifecycle calls from plugin processes update the per-user
 * tables and are passed on to the IActivityCallback binders kept in activityCallbacks. init loads
 * the window style ids that resolveStubActivity reads, so it has to run before any launch is
 * resolved.
 */
package lanrovex;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Binder;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.client.IPluginClient;
import com.dralerio.droidplugin.pm.PluginComponentInfo;
import com.dralerio.droidplugin.pm.PluginManager;
import com.dralerio.droidplugin.pm.ProcessStubInfo;
import com.dralerio.helper.Log;
import com.dralerio.helper.StyleAttributeCache;
import com.qihoo.msdocker.report.MSReporter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * onProcessDied and registerApplicationCallback do their own work and then call the
 * BaseProcessManager versions. Most other overrides pass the call to the per-user helper for the
 * given user id.
 */
public class PluginProcessManager extends BaseProcessManager {

    private static final String LOG_TAG = "PluginProcessManager";

    /**
     * Maps a user id to the resolver that hands out and releases that user's stubs. In this class
     * entries are added only by getComponentResolver and are never removed.
     */
    private final HashMap<Integer, ComponentResolver> componentResolvers = new HashMap<Integer, ComponentResolver>();

    /**
     * The key set of this map is what getUserIds, killAllProcesses,
     * killPackageProcessesForAllUsers and killProcessesIfPossible walk. A user appears in those
     * calls only after getProcessTable has been called for that user.
     */
    private final HashMap<Integer, ProcessTable> processTables = new HashMap<Integer, ProcessTable>();
    /**
     * Each stack is built over the ProcessTable of the same user. getUserIdForTask searches these
     * stacks by their top task id.
     */
    private final HashMap<Integer, ActivityStack> activityStacks = new HashMap<Integer, ActivityStack>();
    /**
     * broadcastIntent with user id -1 sends the broadcast to every user that has an entry here.
     */
    private final HashMap<Integer, ReceiverManager> receiverManagers = new HashMap<Integer, ReceiverManager>();
    /**
     * Maps a user id to a map from key to callback binder. addActivityCallback keys entries by
     * package name and startActivity keys them by activity class name, so one map can hold both
     * kinds of key. Every read and write happens while synchronized on this outer map.
     */
    private final HashMap<Integer, Map<String, IBinder>> activityCallbacks = new HashMap<Integer, Map<String, IBinder>>();

    /**
     * One manager per user for pending-intent sender records. Only the user 0 manager is created
     * eagerly, in init.
     */
    private final HashMap<Integer, PendingIntentManager> pendingIntentManagers = new HashMap<Integer, PendingIntentManager>();
    /**
     * Holds activity starts that have been resolved but not yet confirmed, per user.
     * addStartRecord appends to it, and onActivityCreated and onActivityStarted remove from it. An
     * entry older than 300000 ms is reported as a failed start the next time a record is added for
     * that user.
     */
    private final HashMap<Integer, List<StartRecord>> recentStarts = new HashMap<Integer, List<StartRecord>>();
    /**
     * The Handler no-argument constructor binds this handler to the Looper of the thread that
     * constructs the manager. Message codes 1 to 9 (there is no code 4) are dispatched in
     * MessageHandler.handleMessage.
     */
    private final Handler handler = new MessageHandler();

    /**
     * Serves only as a monitor. Its boolean value is never read or changed, and it makes the kill,
     * resolve and record steps of each stub selection run one at a time.
     */
    private final AtomicBoolean processStartLock = new AtomicBoolean(false);

    //windowStyleable缓存
    private int[] windowStyleableIds;
    /**
     * This id and the two that follow are indexes into the Window styleable array.
     * resolveStubActivity reads them from the target theme's typed array.
     */
    private int windowTranslucentAttr;
    private int windowFloatingAttr;
    private int windowWallpaperAttr;
    /**
     * Created on the first call to scheduleGuardTimer and reused by any later call.
     */
    private Timer guardTimer;

    public PluginProcessManager(Context context) {
        super(context);
    }

    @Override
    public void init(PluginManager pm, boolean killPluginProcesses) {
        // The base init runs first, so pluginManager is set before anything below uses it.
        super.init(pm, killPluginProcesses);
    	// Plugin processes left from an earlier run are killed only when killPluginProcesses is true, before
    	// any table is created.
    	killPluginProcesses(killPluginProcesses);
        // The style cache is set up here, before loadWindowStyleAttrs and before any
        // resolveStubActivity call, which looks styles up through it.
        StyleAttributeCache.init(context);
    	// Builds the user 0 resolver, table, stack and receiver manager at startup, so user 0 is
    	// present in every per-user map and in getUserIds from the start.
    	getComponentResolver(0);
    	getProcessTable(0);
    	getActivityStack(0);
    	getReceiverManager(0);
    	// Creates the user 0 PendingIntentManager and clears its sender records, passing -1 as the
    	// process id and null as the package.
    	getPendingIntentManager(0).clearSenderRecords(-1, null);

        // Fills the window style ids that resolveStubActivity needs to classify translucent and
        // floating activities.
        loadWindowStyleAttrs();
        // Schedules the periodic PerformanceReportTask.
        scheduleGuardTimer();
    }

    /**
     * Reads the Window styleable array and three indexes into it once, through InternalR, and
     * keeps them in fields for every later launch.
     */
    private void loadWindowStyleAttrs() {
        windowStyleableIds = InternalR.styleable.Window.get();
        windowTranslucentAttr = InternalR.styleable.Window_windowIsTranslucent.get();
        windowFloatingAttr = InternalR.styleable.Window_windowIsFloating.get();
        windowWallpaperAttr = InternalR.styleable.Window_windowShowWallpaper.get();
    }

    @Override
    protected void onProcessDied(@NonNull ProcessDeathInfo pdi) {
        // Holds the instance monitor, the same one that the synchronized stub-selection methods,
        // registerProcess and the start-record helpers use. A death therefore cannot interleave
        // with choosing or assigning a stub.
        synchronized (this) {
            Log.e(LOG_TAG, "onProcessDied begin " + pdi.pid);
            // The item is removed from the table first. A null result means the process was not
            // known, and then only the activity stack and the receivers are cleaned up.
            ProcessTable.ProcessItem pItem = getProcessTable(pdi.userId).removeProcess(pdi.uid, pdi.pid, pdi.processName);
            getActivityStack(pdi.userId).removeNodesByPid(pdi.pid, pdi.uid);
            // The stub is released only when the item has both a target and a stub process name
            // and it reports that the stub should be released. Otherwise the stub stays assigned.
            if (pItem != null && pItem.targetProcessName != null && pItem.stubProcessName != null) {
                if (pItem.shouldReleaseStub()) {
                    getComponentResolver(pdi.userId).releaseStub(pItem.stubId, pItem.targetProcessName);
                }
            }
            // Drops every broadcast receiver that was registered from the dead pid.
            getReceiverManager(pdi.userId).removeReceivers(pdi.pid);
            if (pItem != null) {
                synchronized (activityCallbacks) {
                    Map<String, IBinder> callbacks = activityCallbacks.get(pdi.userId);
                    if (callbacks != null) {
                        // Every callback of the user is told about the death through
                        // onApplicationCreate, using the first package of the process (or null
                        // when it has none) and its target process name. A RemoteException from
                        // one callback is printed and the loop continues.
                        for (IBinder callback : callbacks.values()) {
                            IActivityCallback acb = IActivityCallback.Stub.asInterface(callback);
                            String packageName = null;
                            try {
                                if (pItem.getPackages() != null && pItem.getPackages().size() > 0) {
                                    packageName = pItem.getPackages().get(0);
                                }
                                Log.e(LOG_TAG, "onProcessDied callback " + packageName + ", " + pItem.targetProcessName);
                                acb.onApplicationCreate(packageName, pItem.targetProcessName);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Tells the plugin manager which package lost a process, using the first package
                // of the item.
                pluginManager.onPluginProcessDied(pdi.userId, pItem.getPackages().get(0), pdi.pid);
                // Reports the death as a launch exception when the process died soon after it
                // started.
                reportLaunchException(pItem);
            }
            // The base bookkeeping runs last, after all per-user state for the pid has been
            // cleared.
            super.onProcessDied(pdi);
            Log.e(LOG_TAG, "onProcessDied end " + pdi.pid);
        }
    }

    /**
     * Returns the user's table, creating and storing it on the first request, so it never returns
     * null.
     */
    @NonNull
    private ProcessTable getProcessTable(int userId) {
        ProcessTable ptb = processTables.get(userId);

        if (ptb == null) {
            ptb = new ProcessTable().init(context, userId);
            processTables.put(userId, ptb);
        }
        return ptb;
    }

    /**
     * Creates the user's resolver on the first request and returns the stored one after that.
     */
    @NonNull
    private ComponentResolver getComponentResolver(int userId) {
        ComponentResolver cr = componentResolvers.get(userId);
        if (cr == null) {
            cr = new ComponentResolver().init(context, userId);
            componentResolvers.put(userId, cr);
        }
        return cr;
    }

    /**
     * The stack needs the user's ProcessTable, so getProcessTable is called first and creates the
     * table if it is missing.
     */
    @NonNull
    private ActivityStack getActivityStack(int userId) {
        ActivityStack as = activityStacks.get(userId);
        if (as == null) {
            ProcessTable pt = getProcessTable(userId);
            as = new ActivityStack(pt, context, userId);
            activityStacks.put(userId, as);
        }
        return as;
    }

    @NonNull
    private ReceiverManager getReceiverManager(int userId) {
        ReceiverManager rm = receiverManagers.get(userId);
        if (rm == null) {
            // The receiver manager is given the plugin manager and this manager as well as the
            // user id.
            rm = new ReceiverManager(context, pluginManager, this, userId);
            receiverManagers.put(userId, rm);
        }
        return rm;
    }

    @NonNull
    private PendingIntentManager getPendingIntentManager(int userId) {
        // Lazily creates the user's pending-intent manager, in the same way as the other getters.
        PendingIntentManager pim = pendingIntentManagers.get(userId);
        if (pim == null) {
            pim = new PendingIntentManager(context, userId);
            pendingIntentManagers.put(userId, pim);
        }
        return pim;
    }

    /**
     * Reports only processes that died within 5000 ms of their start time and that list a package
     * equal, ignoring case, to their main process name. For example, an item started 3000 ms ago
     * with package "p" and main process "p" is reported with count 1. The same item at 5000 ms or
     * later is not reported.
     */
    private void reportLaunchException(ProcessTable.ProcessItem processItem) {
        if (processItem == null) {
            return;
        }

        long time = System.currentTimeMillis();
        if (time - processItem.getStartTime() < 5000) {
            boolean hasContain = false;
            for (String pkg : processItem.getPackages()) {
                if (pkg != null) {
                    if (pkg.equalsIgnoreCase(processItem.getMainProcessName())) {
                        hasContain = true;
                        break;
                    }
                }
            }
            if(hasContain) {
                MSReporter.onEvent(PluginApplication.getAppContext(), "launch_exception", processItem.getMainProcessName(), 1);
            }
        }
    }

    @Override
    public boolean registerApplicationCallback(int cpid, int cuid, int processType, ProcessStubInfo stubInfo, IBinder token, int copyIndex) {
        // A call from the manager's own process is refused with false before the base registration
        // runs.
        if (cpid == android.os.Process.myPid()) {
            return false;
        }

        boolean success = super.registerApplicationCallback(cpid, cuid, processType, stubInfo, token, copyIndex);
        Log.i(LOG_TAG, "registerApplicationCallback callingPid : %d,  curPid %d", cpid, DockerClient.myPid);
        return success;
    }

    @Override
    public synchronized ProviderInfo selectStubProvider(int cpid, int cuid, PluginComponentInfo client, int userId) {
        try {
            synchronized (processStartLock) {
                updateProcessState();
                // KillQuotaTracker.getKillCount(120) gives the recent kill count. Only when it is
                // 5 or less are other processes killed to make room. For example, a count of 6
                // skips killing and goes straight to resolving.
                int quota = KillQuotaTracker.getKillCount(120);
                if (quota <= 5) {
                    killProcessesIfPossible(quota, userId, client.packageName);
                }
                ComponentResolver.ResolveResult st;
                // resolveStub chooses a stub by the client's process name and package. A null
                // result means no stub is free, and the call fails with a RemoteException whose
                // text is carried in its cause.
                st = getComponentResolver(userId).resolveStub(client.processName, client.packageName);
                if (st == null) {
                    throw createRemoteException("没有可用的进程了");
                }
                ProviderInfo stubProvider = st.getProviderInfo();
                getProcessTable(userId).addTargetRecord(stubProvider, client);
                return stubProvider;
            }
        } catch (Throwable t) {
            // sneakyThrow lets a checked RemoteException leave a method that does not declare it.
            throw sneakyThrow(t);
        }
    }

    @Override
    public ProcessQueryResult<ActivityManager.RunningAppProcessInfo> getRunningProcesses(String packageName, int userId) {
        return getProcessTable(userId).getRunningProcesses(packageName);
    }

  
    /**
     * Returns the stub service info for a plugin service. Killing and resolving happen under
     * processStartLock, and the target record is added only when the chosen stub process is not
     * already running.
     */
    @Override
    public synchronized ServiceInfo selectStubService(int cpid, int cuid, PluginComponentInfo client, int userId) {
        try {
            synchronized (processStartLock) {
                updateProcessState();
                int quota = KillQuotaTracker.getKillCount(120);
                if (quota <= 5) {
                    killProcessesIfPossible(quota, userId, client.packageName);
                }
                ComponentResolver.ResolveResult st;
                st = getComponentResolver(userId).resolveStub(client.processName, client.packageName);
                if (st == null) {
                    throw createRemoteException("没有可用的进程了");
                }
                ProcessTable pt = getProcessTable(userId);

                // When the stub process already exists, it is reused without a new target record.
                if (!pt.hasProcess(st.stubProcessName)) {
                    pt.addTargetRecord(st.serviceInfo, client);
                }
                return st.serviceInfo;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * RemoteException is built without a message, so the text is attached as the cause of a
     * RuntimeException.
     */
    private RemoteException createRemoteException(String msg) {
        RemoteException remoteException = new RemoteException();
        remoteException.initCause(new RuntimeException(msg));
        return remoteException;
    }

    /**
     * Removes every entry whose binder is the callback's binder, so a callback kept under several
     * keys is removed from all of them. Any exception is logged and not rethrown.
     */
    @Override
    public void removeActivityCallback(int pid, int callingUid, IActivityCallback callback, int userId) {
        if (callback == null) {
            return;
        }
        try {
            synchronized (activityCallbacks) {
                Map<String, IBinder> callbacks = activityCallbacks.get(userId);
                if (callbacks != null) {
                    Iterator<Map.Entry<String, IBinder>> it = callbacks.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, IBinder> entry = it.next();
                        if (entry.getValue() == callback.asBinder()) {
                            it.remove();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "removeActivityCallback ", e);
        }
    }

    /**
     * Registers the callback under targetPkg and replaces any earlier binder stored for that
     * package of the same user. A null callback is ignored.
     */
    @Override
    public void addActivityCallback(String targetPkg, IActivityCallback callback, int userId) {
        if (callback == null) {
            return;
        }
        synchronized (activityCallbacks) {
            Map<String, IBinder> callbacks = activityCallbacks.get(userId);
            if (callbacks == null) {
                callbacks = new HashMap<String, IBinder>();
                activityCallbacks.put(userId, callbacks);
            }
            callbacks.put(targetPkg, callback.asBinder());
        }
    }

    /**
     * True only when the stack finds a process holding the activity and that process has its
     * applicationCreated flag set. A null info, no holder, or any exception gives false.
     */
    @Override
    public boolean isAppAlive(ActivityInfo info, int pid, int callingUid, int userId) {
        try {
            ActivityStack as = getActivityStack(userId);
            if (as != null) {
                if (info != null) {
                    ProcessTable.ProcessItem pi = as.resolveActivityHolder(info);
                    if (pi != null) {
                        return pi.applicationCreated;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "isAppAlive ", e);
        }
        return false;
    }

    /**
     * Returns 0 when the stack moved an existing task to the front and -1 otherwise, including
     * when an exception is thrown.
     */
    @Override
    public int movePluginAppTaskToFront(Intent intent, ActivityInfo info, int pid, int callingUid, int userId) {
        try {
            ActivityStack as = getActivityStack(userId);
            return as.tryMoveTaskToFront(intent, info) ? 0 : -1;
        } catch (Exception e) {
            Log.e(LOG_TAG, "movePluginAppTaskToFront ", e);
        }
        return -1;
    }

    /**
     * Marks the matching process items as created, then tells the receiver manager, then tells
     * every callback. An exception while marking is logged, and the receiver and callback steps
     * still run.
     */
    @Override
    public void onApplicationCreate(int pid, int callingUid, String packageName, String processName, int userId) {
        Log.e(LOG_TAG, "onApplicationCreate begin " + pid + ", " + packageName + ",  " + processName);
        try {
            ProcessTable pt = getProcessTable(userId);
            if (pt != null && !TextUtils.isEmpty(packageName)) {
                List<ProcessTable.ProcessItem> items = pt.getProcessItemsByPackage(packageName);
                if (items != null) {
                    for (int i = 0; i < items.size(); ++i) {
                        ProcessTable.ProcessItem item = items.get(i);
                        if (item != null && !TextUtils.isEmpty(item.targetProcessName)) {
                            // Only items of this package whose target process equals processName are
                            // marked. Other processes of the same package stay not-created.
                            if (item.targetProcessName.equals(processName)) {
                                item.applicationCreated = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "isAppAlive ", e);
        }
        getReceiverManager(userId).onApplicationCreate(packageName, processName);
        synchronized (activityCallbacks) {
            Map<String, IBinder> callbacks = activityCallbacks.get(userId);
            if (callbacks != null) {
                for (IBinder callback : callbacks.values()) {
                    IActivityCallback acb = IActivityCallback.Stub.asInterface(callback);
                    try {
                        Log.e(LOG_TAG, "onApplicationCreate  callback " + packageName + ", " + processName + ", " + acb);
                        acb.onApplicationCreate(packageName, processName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.e(LOG_TAG, "onApplicationCreate end " + pid + ", " + packageName + ", " + processName);
    }

    /**
     * Notifies every callback registered for the user. A RemoteException from one callback does
     * not stop the others.
     */
    @Override
    public void onLaunchActivity(int cpid, int cuid, String targetPkg, int userId) {
        synchronized (activityCallbacks) {
            Map<String, IBinder> callbacks = activityCallbacks.get(userId);
            if (callbacks != null) {
                for (IBinder callback : callbacks.values()) {
                    IActivityCallback acb = IActivityCallback.Stub.asInterface(callback);
                    try {
                        acb.onLaunchActivity();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Drops the first pending start record that matches stubInfo's name and package. The table
     * records the activity, the stack then gets a node with the token and task id, and finally
     * every callback hears onActivityCreate.
     */
    @Override
    public void onActivityCreated(int cpid, int cuid, ActivityInfo targetInfo, ActivityInfo stubInfo, IBinder token, int taskId, int userId) {
        removeStartRecord(stubInfo.name, stubInfo.packageName, userId);
        getProcessTable(userId).onActivityCreated(cpid, cuid, targetInfo, stubInfo);
        getActivityStack(userId).addNodeToStack(stubInfo, targetInfo, cpid, token, taskId);
        synchronized (activityCallbacks) {
            Map<String, IBinder> callbacks = activityCallbacks.get(userId);
            if (callbacks != null) {
                for (IBinder callback : callbacks.values()) {
                    IActivityCallback acb = IActivityCallback.Stub.asInterface(callback);
                    try {
                        acb.onActivityCreate();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResume(int cpid, int cuid, ActivityInfo activityInfo, int userId) {
        synchronized (activityCallbacks) {
            Map<String, IBinder> callbacks = activityCallbacks.get(userId);
            if (callbacks != null) {
                for (IBinder callback : callbacks.values()) {
                    IActivityCallback acb = IActivityCallback.Stub.asInterface(callback);
                    try {
                        acb.onActivityResume();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A callback whose onActivityFirstFrame returns true is removed through the iterator, so it
     * fires once. Callbacks that return false stay registered.
     */
    @Override
    public void onActivityFirstFrame(int cpid, int cuid, ActivityInfo targetInfo, int userId) {
        synchronized (activityCallbacks) {
            Map<String, IBinder> callbacks = activityCallbacks.get(userId);
            if (callbacks != null) {
                Iterator<Map.Entry<String, IBinder>> iterator = callbacks.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, IBinder> entry = iterator.next();
                    IBinder callback = entry.getValue();
                    IActivityCallback acb = IActivityCallback.Stub.asInterface(callback);
                    try {
                        if (acb.onActivityFirstFrame(targetInfo)) {
                            iterator.remove();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Callbacks are handled first, and any that return true from onActivityDestroy are removed.
     * Only after that are the table record and the stack node for the token dropped.
     */
    @Override
    public void onActivityDestroyed(int cpid, int cuid, ActivityInfo targetInfo, ActivityInfo stubInfo, IBinder token, int userId) {
        synchronized (activityCallbacks) {
            Map<String, IBinder> callbacks = activityCallbacks.get(userId);
            if (callbacks != null) {
                Iterator<Map.Entry<String, IBinder>> iterator = callbacks.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, IBinder> entry = iterator.next();
                    IBinder callback = entry.getValue();
                    IActivityCallback acb = IActivityCallback.Stub.asInterface(callback);
                    try {
                        if (acb.onActivityDestroy()) {
                            iterator.remove();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        getProcessTable(userId).onActivityDestroyed(cpid, cuid, targetInfo, stubInfo);
        getActivityStack(userId).removeNodeFromStack(stubInfo, targetInfo, cpid, token);
        updateProcessState();
    }

  
    /**
     * Clears the start record and updates the table as onActivityCreated does, but adds no stack
     * node and calls no callbacks.
     */
    @Override
    public void onActivityStarted(int cpid, int cuid, ActivityInfo targetInfo, ActivityInfo stubInfo, Intent extraIntent, int userId) {
        removeStartRecord(stubInfo.name, stubInfo.packageName, userId);
        getProcessTable(userId).onActivityCreated(cpid, cuid, targetInfo, stubInfo);
    }

    
    @Override
    public void onServiceCreated(int cpid, int cuid, String targetPkg, String serviceName, ServiceInfo stubInfo, int userId) {
        // Records the running service against the stub in the user's table.
        getProcessTable(userId).onServiceCreated(cpid, cuid, targetPkg, serviceName, stubInfo);
    }

    /**
     * The table drops the service record before the process state is updated.
     */
    @Override
    public void onServiceDestroyed(int cpid, int cuid, ServiceInfo targetInfo, ServiceInfo stubInfo, int userId) {
        getProcessTable(userId).onServiceDestroyed(cpid, cuid, targetInfo, stubInfo);
        updateProcessState();
    }

    @Override
    public void onProviderCreated(int cpid, int cuid, ProviderInfo targetInfo, ProviderInfo stubInfo, int userId) {
        // Records the created provider against its stub in the user's table.
        getProcessTable(userId).onProviderCreated(cpid, cuid, targetInfo, stubInfo);
    }

    @Override
    public synchronized void registerProcess(int cpid, int cuid, String stubProc, String targProc, String targPack, IBinder client, int refCnt, int userId) {
        Log.v(LOG_TAG, "cpid = " + cpid + " cuid = " + cuid + " stubProc = " + stubProc + " targProc = " + targProc
            + " targPack = " + targPack + " client = " + client);
        ProcessTable pt = getProcessTable(userId);
        ProcessTable.ProcessItem item = pt.registerProcess(cpid, stubProc, targProc, targPack, client, refCnt);
        ComponentResolver cr = getComponentResolver(userId);

        cr.assignStub(item.stubId, targProc);

        List<ProcessTable.ProcessItem> result = pt.findSameTargetItems(item);
        if (result != null && result.size() > 0) {
            MSReporter.onEvent(PluginApplication.getAppContext(), "same_target_item", targProc, result.size());
        }
    }

  
    /**
     * Returns a new ArrayList built from the table's names, so the caller can change it without
     * touching the table.
     */
    @Override
    public List<String> getPackageNamesForPid(int pid, int userId) {
        ProcessTable pt = getProcessTable(userId);
        List<String> list = new ArrayList<>(pt.getPackageNames(pid));
        return list;
    }

    /**
     * Chooses the stub activity for a launch. launchMode in the returned copy carries a flag from
     * the activity stack instead of a real launch mode. The target theme decides whether a
     * translucent stub is needed, and the orientation decides whether a landscape stub is allowed.
     * The kill quota and the resolution then run under processStartLock.
     */
    @Override
    public synchronized ActivityInfo resolveStubActivity(int pid, int uid, ActivityInfo target, Intent targetIntent, IBinder token, int requestCode, int userId) {
        try {
            boolean isTranslucent = false;
            boolean isFloating = false;
            boolean isWallpaper = false;
            int installType = PluginManager.getInstance().getInstallType(target.packageName, userId);
            // The install type compared with 1 is passed to the style cache as a flag, together
            // with the package, user and theme. A null result or a null typedArray leaves all
            // three attributes false.
            StyleAttributeCache.StyledAttributes styledAttribute = StyleAttributeCache.getInstance().getStyledAttributes(installType == 1, target.packageName, userId, target.theme, windowStyleableIds);
            if (styledAttribute != null && styledAttribute.typedArray != null) {
                isTranslucent = styledAttribute.typedArray.getBoolean(windowTranslucentAttr, false);
                isFloating = styledAttribute.typedArray.getBoolean(windowFloatingAttr, false);
                isWallpaper = styledAttribute.typedArray.getBoolean(windowWallpaperAttr, false);
            }
            // Any one of the three attributes is enough. For example, a theme with only
            // windowIsFloating true gives translucentStub true.
            boolean translucentStub = isTranslucent || isFloating || isWallpaper;
            // Only the four landscape constants allow a landscape stub. Portrait, sensor and
            // unspecified orientations give false.
            boolean allowLandscape = target.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || target.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || target.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || target.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
            synchronized (processStartLock) {
                int quota = KillQuotaTracker.getKillCount(120);
                if (quota <= 5) {
                    killProcessesIfPossible(quota, userId, target.packageName);
                }
                ComponentResolver.ResolveResult st = null;
                st = getComponentResolver(userId).resolveStub(target.processName, target.packageName);
                if (st == null) {
                    throw createRemoteException("没有可用的进程了");
                }
                ActivityInfo ai = st.selectActivityInfo(translucentStub, allowLandscape);
                ActivityStack as = getActivityStack(userId);
                ProcessTable pt = getProcessTable(userId);

                int flag;
                // A stub process that is not yet running gets a target record, and the launch is
                // recorded on the stack. When the process exists, the stack instead tries to match
                // an existing task. Both paths return the flag stored in launchMode.
                if (!pt.hasProcess(st.stubProcessName)) {
                    pt.addTargetRecord(ai, new PluginComponentInfo(target));
                    flag = as.recordLaunch(ai, targetIntent, target, token, requestCode);
                } else {
                    flag = as.tryUpdateMatchStack(targetIntent, target, ai, token, requestCode);

                }
                // Copies the stub info so that the flag does not change the ActivityInfo held by
                // the resolver. handleLaunchActivity later adds this launchMode to the intent as
                // flags.
                ActivityInfo newai = new ActivityInfo(ai);
                newai.launchMode = flag;
                // The start is recorded only after a stub was chosen. A failed resolution throws
                // before this line and leaves no record.
                addStartRecord(targetIntent.getComponent(), userId);
                return newai;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Walks the list backwards while removing entries, so entries not yet visited keep their
     * positions. With a null component only the stale-record purge runs. For example, a record
     * started at time t is reported when now is t + 300001 ms.
     */
    private void addStartRecord(ComponentName component, int userId) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            List<StartRecord> list = recentStarts.get(userId);
            if (list != null) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    StartRecord record = list.get(i);
                    // 5分钟内未启动则上报失败
                    if (now - record.startTime > 300000L) {
                        MSReporter.onEvent(PluginApplication.getAppContext(), "start_activity_fail", record.toString(), 1);
                        list.remove(record);
                        Log.d(LOG_TAG, "report start activity fail:" + record.toString());
                    }
                }
            }
            if (component != null) {
                if (list == null) {
                    list = new ArrayList<StartRecord>();
                    recentStarts.put(userId, list);
                }
                list.add(new StartRecord(now, component, userId));
            }
        }
    }

    /**
     * Removes only the first record with an equal package and class, so two identical pending
     * starts need two calls.
     */
    private void removeStartRecord(String className, String packageName, int userId) {
        synchronized (this) {
            List<StartRecord> list = recentStarts.get(userId);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    StartRecord record = list.get(i);
                    if (record.packageName.equals(packageName) && record.className.equals(className)) {
                        list.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Uses the same steps as selectStubService, but declares RemoteException and lets it propagate
     * directly instead of rethrowing through sneakyThrow.
     */
    @Override
    public synchronized ActivityInfo selectStubActivity(PluginComponentInfo cc, int userId) throws RemoteException {
        synchronized (processStartLock) {
            ActivityInfo resultInfo = null;
            int quota = KillQuotaTracker.getKillCount(120);
            if (quota <= 5) {
                killProcessesIfPossible(quota, userId, cc.packageName);
            }
            ComponentResolver.ResolveResult st = getComponentResolver(userId).resolveStub(cc.processName, cc.packageName);
            ProcessTable processTable = getProcessTable(userId);
            if (st == null) {
                throw createRemoteException("没有可用的进程了");
            }
            resultInfo = st.getActivityInfo();
            if (!processTable.hasProcess(st.stubProcessName)) {
                processTable.addTargetRecord(resultInfo, cc);
            }
            return resultInfo;
        }
    }

    /**
     * The client binder is found from the service's record in the table. A missing binder gives a
     * null interface from asInterface, and then 0 is returned. A RemoteException also returns 0.
     */
    @Override
    public int getMIMEType(IPluginClient cc, PluginComponentInfo service, String type, int userId) {
        Log.i(LOG_TAG, "getMIMEType client:" + cc + " service:" + type + " serviceInfo:"
            + (service != null ? service.toString() : null));
        IBinder clientBinder = getProcessTable(userId).getClientBinder(service);
        if (clientBinder == null) {
            Log.w(LOG_TAG, "No find clientBinder");
        }
        IPluginClient client = IPluginClient.Stub.asInterface(clientBinder);
        if (client != null) {
            try {
                return client.getMIMEType(type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Forwards the bind to the plugin process that hosts the service. When no client binder is
     * found, nothing is sent.
     */
    @Override
    public void bindService(IPluginClient cc, PluginComponentInfo service, IBinder token, ComponentName component, int userId) {
        Log.i(LOG_TAG, "bindService IBinder:" + token + " service:" + component + " serviceInfo:"
            + (service != null ? service.toString() : null));
        IBinder clientBinder = getProcessTable(userId).getClientBinder(service);
        if (clientBinder == null) {
            Log.w(LOG_TAG, "No find clientBinder");
        }
        IPluginClient client = IPluginClient.Stub.asInterface(clientBinder);
        if (client != null) {
            try {
                client.bindService(cc, token, component);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards the unbind to the hosting process's client and does nothing when no client binder
     * is found.
     */
    @Override
    public void unbindService(IPluginClient cc, PluginComponentInfo service, IBinder token, int userId) {
        Log.i(LOG_TAG, "unbindService IBinder:" + token + " serviceInfo:"
            + (service != null ? service.toString() : null));
        IBinder clientBinder = getProcessTable(userId).getClientBinder(service);
        if (clientBinder == null) {
            Log.w(LOG_TAG, "No find clientBinder");
        }
        IPluginClient client = IPluginClient.Stub.asInterface(clientBinder);
        if (client != null) {
            try {
                client.unbindService(cc, token);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns false when the service is null, when no binder hosts it, or when the remote call
     * fails. Otherwise it returns the client's own result.
     */
    @Override
    public boolean stopService(Intent targetIntent, PluginComponentInfo service, int flag, int userId) {
        Log.i(LOG_TAG, "stopService targetIntent:" + (targetIntent != null ? targetIntent.toString() : null)
            + " serviceInfo:" + (service != null ? service.toString() : null));

        if (service == null) {
            return false;
        }
        IBinder clientBinder = getProcessTable(userId).getClientBinder(service);
        if (clientBinder == null) {
            Log.w(LOG_TAG, "No find clientBinder");
            return false;
        }
        IPluginClient client = IPluginClient.Stub.asInterface(clientBinder);
        if (client != null) {
            try {
                return client.stopService(new ComponentName(service.packageName, service.className), flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public Intent registerReceiver(int pid, String packageName, IntentFilter filter, IBinder receiver, String broadcastPermission,
                   String scheduler, String processName, int userId) {
        // The process is looked up by the name passed in processName. Without a match nothing is
        // registered and null is returned.
        ProcessTable.ProcessItem pi = getProcessTable(userId).findProcessItemByName(processName);
        if (pi == null) {
            Log.e(LOG_TAG, "No process to register receiver:" + packageName);
            return null;
        }
        if (pi.targetProcessName == null) {
            Log.w(LOG_TAG, "addRegisterReceiver callingPid=%d  targetProcessName=null", pid);
        }
        // The receiver is stored under the process's target name, which may be null. Such a null
        // is only logged.
        return getReceiverManager(userId).registerReceiver(pid, packageName, pi.targetProcessName, filter, receiver, broadcastPermission, scheduler);
    }

    @Override
    public void unregisterReceiver(String action, String packageName, IBinder receiverBinder, int userId) {
        getReceiverManager(userId).unregisterReceiver(action, packageName, receiverBinder);
    }

    @Override
    public int broadcastIntent(int pid, Intent intent, IBinder result, String resultData, List<ResolveInfo> send, Bundle resultExtras,
                 String[] perm, boolean serialized, int userId) {
        // User id -1 broadcasts to every user that has a receiver manager and always returns 0,
        // ignoring each user's result. Any other id returns that user's result.
        if (userId == -1) {
            Iterator<Integer> iterator = receiverManagers.keySet().iterator();
            while (iterator.hasNext()) {
                getReceiverManager(iterator.next()).broadcastIntent(pid, intent, result, resultData, send, resultExtras, perm, serialized);
            }
            return 0;
        }
        return getReceiverManager(userId).broadcastIntent(pid, intent, result, resultData, send, resultExtras, perm, serialized);
    }

    /**
     * Queues code 5, with the flags in arg1 and the user id in arg2, for the handler thread.
     */
    @Override
    public void requestForceStop(int permInfoFlags, int userId) {
        Message msg = Message.obtain();
        msg.what = 5;
        msg.arg1 = permInfoFlags;
        msg.arg2 = userId;
        handler.sendMessage(msg);
    }

    /**
     * Queues code 6 with the token in obj, hasBinded encoded as 1 or 0 in arg1, and the user id in
     * arg2.
     */
    @Override
    public void serviceDoneExecuting(IBinder token, boolean hasBinded, int userId) {
        Message msg = Message.obtain();
        msg.what = 6;
        msg.arg1 = hasBinded ? 1 : 0;
        msg.arg2 = userId;
        msg.obj = token;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the handler's thread and resolves the stub with pid and uid 0. It builds a new
     * intent aimed at the stub, carrying the original intent, the target info and the virtual uid
     * as extras. Nothing is started when the resolution returns null.
     */
    private void handleLaunchActivity(Message msg) {
        LaunchRequest request = (LaunchRequest) msg.obj;
        Intent intent = request.intent;
        try {
            // 让编译器接受下面对 RemoteException 的捕获
            if (false) {
                throw (RemoteException) null;
            }
            ActivityInfo activityInfo = resolveStubActivity(0, 0, request.targetInfo, request.intent, request.callerBinder,
                request.requestCode, request.userId);
            if (activityInfo != null) {
                ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
                Intent targetIntent = new Intent();
                Log.i(LOG_TAG, "Activity Replace %s/%s by %s/%s", request.targetInfo.packageName, request.targetInfo.name,
                    componentName.getPackageName(), componentName.getShortClassName());
                targetIntent.putExtra("target_vuid", pluginManager.getVUid(request.targetInfo.packageName, -1, request.userId));
                targetIntent.putExtra("userId", request.userId);
                targetIntent.setComponent(componentName);
                targetIntent.putExtra("com.dralerio.droidplugin.OldIntent", request.intent);
                // The type combines the original intent's filterHashCode with the target process
                // name. For example, 12345 and process "a:b" give "12345/a:b", so intents that
                // differ in filter fields or process do not share a type.
                targetIntent.setType(String.valueOf(request.intent.filterHashCode()) + "/"
                    + request.targetInfo.processName);
                targetIntent.putExtra("target_info", request.targetInfo);
                // The three options keys are copied only when options are present. The index extra
                // defaults to 1 when the key is absent.
                if (request.options != null) {
                    targetIntent.putExtra("com.qihoo.msdocker.target.pkgname", request.options.getString(
                        "com.qihoo.msdocker.target.pkgname"));
                    targetIntent.putExtra("com.qihoo.msdocker.target.label", request.options.getString(
                        "com.qihoo.msdocker.target.label"));
                    targetIntent.putExtra("com.qihoo.msdocker.target.index",
                        request.options.getInt("com.qihoo.msdocker.target.index", 1));
                }
                String action = request.intent.getAction();
                Set<String> categories = request.intent.getCategories();
                // NEW_TASK is always set. A MAIN plus LAUNCHER intent also gets CLEAR_TASK, and
                // any other intent gets the target class name as its action.
                targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Intent.ACTION_MAIN.equalsIgnoreCase(action) && categories != null
                        && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    targetIntent.setAction(request.targetInfo.name);
                }
                // Adds the flag that resolveStubActivity returned in launchMode.
                targetIntent.addFlags(activityInfo.launchMode);
                context.startActivity(targetIntent);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    private void handleSpareMessage(Message msg) {
    }

    /**
     * 分发一次 Activity 启动事件，实际启动通过消息异步完成。
     *
     * @return 总是返回 0
     */
    @Override
    public int startActivity(Intent intent, ActivityInfo targetInfo, IBinder callerBinder, int requestCode, Bundle options, IActivityCallback callback, int userId) {
        // For a MAIN plus LAUNCHER intent, an existing task is first moved to the front. If that
        // works, the callback hears onColdLaunch with false and the call returns without queueing
        // a launch.
        String action = intent.getAction();
        Set<String> categories = intent.getCategories();
        if (Intent.ACTION_MAIN.equalsIgnoreCase(action) && categories != null
                && categories.contains(Intent.CATEGORY_LAUNCHER)) {
            boolean alive = getActivityStack(userId).tryMoveTaskToFront(intent, targetInfo);
            if (alive) {
                if (callback != null) {
                    try {
                        callback.onColdLaunch(false, intent, targetInfo.packageName, targetInfo.processName, true);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                return 0;
            }
        }

        // The callback is stored under the target class name. Its death recipient removes the
        // entry only while the entry still holds this same binder, so a newer registration for
        // that class survives.
        if (callback != null) {
            final IBinder clientBinder;
            final String className;
            synchronized (activityCallbacks) {
                Map<String, IBinder> callbacks = activityCallbacks.get(userId);
                if (callbacks == null) {
                    callbacks = new HashMap<String, IBinder>();
                    activityCallbacks.put(userId, callbacks);
                }
                clientBinder = callback.asBinder();
                className = targetInfo.name;
                callbacks.put(className, clientBinder);
            }
            try {
                clientBinder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        clientBinder.unlinkToDeath(this, 0);
                        synchronized (activityCallbacks) {
                            Map<String, IBinder> callbacks = activityCallbacks.get(userId);
                            if (callbacks != null) {
                                if (callbacks.get(className) == clientBinder) {
                                    callbacks.remove(className);
                                }
                            }
                        }
                    }
                }, 0);
                // An activity marked as an ad whose holder process already exists is reported to
                // the callback, and the call returns here without queueing a launch.
                boolean handleByAD = handleAdActivity(intent, targetInfo, options, callback, userId);

                if (handleByAD) {
                    return 0;
                }

                // Tells the callback that a cold launch is about to happen. A RemoteException here
                // is printed, and the launch is still queued.
                callback.onColdLaunch(true, intent, targetInfo.packageName, targetInfo.processName, false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Every path that does not return early queues code 1. The stub is then resolved and
        // started later on the handler thread, and this method always returns 0.
        Message msg = Message.obtain();
        msg.what = 1;
        LaunchRequest request = new LaunchRequest();
        request.intent = intent;
        request.targetInfo = targetInfo;
        request.callerBinder = callerBinder;
        request.requestCode = requestCode;
        request.options = options;
        request.userId = userId;
        msg.obj = request;
        handler.sendMessage(msg);
        return 0;
    }

    /**
     * Returns the stack's result for a non-null token, and false for a null token or when an
     * exception is thrown.
     */
    @Override
    public boolean finishActivityAffinity(IBinder token, int userId) {
        try {
            ActivityStack as = getActivityStack(userId);
            if (as != null) {
                if (token != null) {

                    return as.notifyClearTaskActivities(token);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "finishActivityAffinity ", e);
        }
        return false;
    }

    /**
     * Returns true only when options has activity_ad set to true and the stack finds a holder
     * process for the target. The callback's last argument is that process's applicationCreated
     * flag.
     */
    private boolean handleAdActivity(Intent intent, ActivityInfo targetInfo, Bundle options, IActivityCallback callback, int userId) {
        if (options != null) {
            boolean adActivity = options.getBoolean("activity_ad", false);
            if (adActivity) {
                try {
                    ActivityStack as = getActivityStack(userId);
                    if (as != null) {
                        if (targetInfo != null) {
                            ProcessTable.ProcessItem pi = as.resolveActivityHolder(targetInfo);
                            if (pi != null) {
                                if (callback != null) {
                                    try {
                                        callback.onColdLaunch(false, intent, targetInfo.packageName, targetInfo.processName, pi.applicationCreated);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "handleAdActivity ", e);
                }
            }
        }
        return false;
    }

    /**
     * The matching items are sent as code 7, so the kill runs on a separate thread started by the
     * handler. Returns false, queueing nothing, when no item matches.
     */
    @Override
    public boolean killProcessesByName(Set<String> targetProcessNames, int userId) {
        List<ProcessTable.ProcessItem> lst = getProcessTable(userId).findProcessItems(targetProcessNames);
        if (lst.size() != 0) {
            Message msg = Message.obtain();
            msg.what = 7;
            msg.obj = lst;
            msg.arg1 = userId;
            handler.sendMessage(msg);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as killProcessesByName but uses code 9, so the processes are killed only while the top
     * task belongs to another user.
     */
    @Override
    public boolean killBackgroundProcessesByName(Set<String> targetProcessNames, int userId) {
        List<ProcessTable.ProcessItem> lst = getProcessTable(userId).findProcessItems(targetProcessNames);
        if (lst.size() != 0) {
            Message msg = Message.obtain();
            msg.what = 9;
            msg.obj = lst;
            msg.arg1 = userId;
            handler.sendMessage(msg);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Force-kills every process with a client binder, for every known user, synchronously on the
     * caller's thread. A failed remote call is printed and the loop continues.
     */
    @Override
    public void killAllProcesses() {
        Iterator<ProcessTable> iterator = processTables.values().iterator();
        while (iterator.hasNext()) {
            ProcessTable pt = iterator.next();
            List<ProcessTable.ProcessItem> list = pt.getAllProcessItems();
            for (int i = 0; i < list.size(); i++) {
                IBinder binder = list.get(i).getClientBinder();
                if (binder != null) {
                    IPluginClient client = IPluginClient.Stub.asInterface(binder);
                    try {
                        client.forceKill();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the first process of the package that has a client binder, without checking that the
     * binder is still alive. Returns null when none has one.
     */
    @Override
    public IPluginClient getClient(String packageName, int userId) {
        ProcessTable pt = getProcessTable(userId);
        List<ProcessTable.ProcessItem> lst = pt.getProcessItemsByPackage(packageName);
        for (int i = 0; i < lst.size(); i++) {
            IBinder binder = lst.get(i).getClientBinder();
            if (binder != null) {
                return IPluginClient.Stub.asInterface(binder);
            }
        }
        return null;
    }

    /**
     * 根据包名、插件进程名及用户id获取存活的插件进程的binder
     */
    @Override
    public IPluginClient getAliveClient(String packageName, int callingPid, int userId, String processName) {
        // All three binder checks must pass and the item's main process name must equal
        // processName, or the item is skipped.
        ProcessTable pt = getProcessTable(userId);
        List<ProcessTable.ProcessItem> lst = pt.getProcessItemsByPackage(packageName);
        for (int i = 0; i < lst.size(); i++) {
            IBinder binder = lst.get(i).getClientBinder();
            String pn = lst.get(i).getMainProcessName();
            if (binder != null && binder.isBinderAlive() && binder.pingBinder() && pn.equals(processName)) {
                return IPluginClient.Stub.asInterface(binder);
            }
        }
        return null;
    }

    /**
     * Sums the per-user counts from killPackageProcesses over every user that has a process table.
     */
    public int killPackageProcessesForAllUsers(String pkg) {
        int total = 0;
        Iterator<Map.Entry<Integer, ProcessTable>> iterator = processTables.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ProcessTable> next = iterator.next();
            total += killPackageProcesses(pkg, next.getKey());
        }
        return total;
    }

    @Override
    public int killPackageProcesses(String pkg, int userId) {
        // A user id of -1 means all users, and a null package means every process of the given
        // user.
        if (userId == -1) {
            return killPackageProcessesForAllUsers(pkg);
        }

        ProcessTable pt = getProcessTable(userId);
        List<ProcessTable.ProcessItem> list = null;
        if (pkg == null) {
            list = pt.getAllProcessItems();
        } else {
            list = pt.getProcessItemsByPackage(pkg);
        }
        // The return value counts distinct non-null packages of the matched processes, leaving out
        // the PackageWhitelists entries and the one package named inline, while the kill message
        // carries the whole list. For example, processes holding [a, b] and [b, w], with w
        // whitelisted, give 2.
        if (list != null && list.size() > 0) {
            // 这里计算如果有进程要被杀死所对应的包名列表
            List<String> killedPackages = new ArrayList<>();
            Log.i(LOG_TAG, "compute kill process.size:" + list.size() + "   " + userId);
            for (int i = 0; i < list.size(); i++) {
                List<String> items = list.get(i).getPackages();
                Log.i(LOG_TAG, "compute process pItem.pid:" + list.get(i).getPid() + " pItem.pkg:" + list.get(i).targetProcessName);
                for (int j = 0; j < items.size(); j++) {
                    String item = items.get(j);
                    if (item == null) {
                        continue;
                    }
                    if (!killedPackages.contains(item) && !PackageWhitelists.GOOGLE_PACKAGES.contains(item) && !PackageWhitelists.GOOGLE_PLAY_PACKAGES.contains(item)
                            && !"com.qihoo360.mobilesafe.apullsdk".equals(item)) {

                        killedPackages.add(item);
                    }

                }
            }

            // 返回被杀死包名数量
            int number = killedPackages.size();

            Message msg = Message.obtain();
            msg.what = 7;
            msg.arg1 = userId;
            msg.obj = list;
            handler.sendMessage(msg);
            return number;
        } else {
            return 0;
        }
    }

    /**
     * 开启线程，杀死相应的进程
     */
    private void killProcessesInThread(Message msg) {
        // The list comes from msg.obj and is killed on a new thread, so the remote forceKill calls
        // do not block the handler.
        final List items = (List) msg.obj;
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < items.size(); i++) {
                    IBinder binder = ((ProcessTable.ProcessItem) items.get(i)).getClientBinder();
                    if (binder != null) {
                        IPluginClient client = IPluginClient.Stub.asInterface(binder);
                        Log.i(LOG_TAG,
                                "start kill process pItem.pid:" + ((ProcessTable.ProcessItem) items.get(i)).getPid() + "  pItem.pkg:" + ((ProcessTable.ProcessItem) items.get(i)).targetProcessName);
                        try {
                            client.forceKill();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * 只有当前台任务不属于该用户时才杀死相应的进程
     */
    private void killProcessesIfNotForeground(Message msg) {
        final List tempList = (List) msg.obj;
        final Message message = msg;
        new Thread() {
            @Override
            public void run() {
                // Reads only the top running task and maps its id to a user through
                // getUserIdForTask. When that user equals the id in arg1, nothing is killed.
                ActivityManager activityManager = (ActivityManager) PluginApplication.getAppContext()
                        .getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
                ActivityManager.RunningTaskInfo topRunningTask = runningTaskInfo.get(0);
                int userId = getUserIdForTask(topRunningTask.id);
                if (userId == message.arg1) {
                    return;
                }
                for (int i = 0; i < tempList.size(); i++) {
                    IBinder binder = ((ProcessTable.ProcessItem) tempList.get(i)).getClientBinder();
                    if (binder != null) {
                        IPluginClient client = IPluginClient.Stub.asInterface(binder);
                        Log.i(LOG_TAG, "start kill process pItem.pid:" + ((ProcessTable.ProcessItem) tempList.get(i)).getPid() + "  pItem.pkg:"
                            + ((ProcessTable.ProcessItem) tempList.get(i)).targetProcessName);
                        try {
                            client.forceKill();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Returns -1 when the table has no process for the pid.
     */
    @Override
    public int getProcessUid(int pid, int userId) {
        ProcessTable.ProcessItem pi = getProcessTable(userId).getProcessItemByPid(pid);
        if (pi == null) {
            return -1;
        }
        return pi.getUid();
    }

    /**
     * Asks each process item in turn and returns the first package found for the token, or null
     * when no item knows it.
     */
    @Override
    public String getPackageForIntentSender(IBinder token, int userId) {
        ProcessTable pTable = getProcessTable(userId);
        List<ProcessTable.ProcessItem> pList = pTable.getAllProcessItems();
        String realPkgName = null;
        for (ProcessTable.ProcessItem pitem : pList) {
            realPkgName = pitem.getPackageForSender(token);
            if (realPkgName != null) {
                break;
            }
        }
        return realPkgName;
    }

    @Override
    public void registerIntentSender(IBinder sender, int type, String pkg, int userId) {
        Log.i(LOG_TAG, "registerIntentSender binder:" + sender.toString() + " pkg:" + pkg);
        // Binder.getCallingPid names the process inside a binder call. Outside one it gives this
        // process's own pid, which the table is unlikely to hold, and the failure is logged.
        ProcessTable.ProcessItem pItem = getProcessTable(userId).getProcessItemByPid(Binder.getCallingPid());
        if (pItem != null) {
            pItem.registerIntentSender(sender, type, pkg);
        } else {
            Log.e(LOG_TAG, "processItem is NULL, pid = " + Binder.getCallingPid());
        }
    }

    @Override
    public int getVUidForIntentSender(IBinder sender, int userId) {
        // Returns -1 for a null sender or when no item knows it. Otherwise it returns the first
        // item's non-negative-one result.
        Log.i(LOG_TAG, "getVUidForIntentSender binder:" + (sender != null ? sender.toString() : "null"));
        if (sender == null) {
            return -1;
        }
        ProcessTable pTable = getProcessTable(userId);
        List<ProcessTable.ProcessItem> items = pTable.getAllProcessItems();
        for (ProcessTable.ProcessItem item : items) {
            if (item.getVUidForSender(sender) != -1) {
                return item.getVUidForSender(sender);
            }
        }
        return -1;
    }

    /**
     * Returns the number of processes the user's table reports.
     */
    @Override
    public int getProcessCount(int userId) {
        ProcessTable pt = getProcessTable(userId);
        return pt.getProcessCount();
    }

    /**
     * Returns the table's map from package name to its pids.
     */
    @Override
    public Map<String, List<Integer>> getPackagePids(int userId) {
        ProcessTable pt = getProcessTable(userId);
        return pt.getPackagePids();
    }

    /**
     * Asks the user's activity stack for its top package.
     */
    @Override
    public String getTopPackage(int userId) {
        ActivityStack as = getActivityStack(userId);
        return as.getTopPackageName();
    }

    /**
     * The stub process name is compared ignoring case. The first matching item decides the result,
     * and null is returned when it has no running services or when no item matches.
     */
    @Override
    public ComponentName[] getRunningServices(String processName, int userId) {
        synchronized (this) {
            ProcessTable pt = getProcessTable(userId);
            List<ProcessTable.ProcessItem> itemList = pt.getAllProcessItems();
            for (ProcessTable.ProcessItem item : itemList) {
                if (!processName.equalsIgnoreCase(item.stubProcessName)) {
                    continue;
                }
                Set<ServiceInfo> services = item.getRunningServices();
                if (services == null || services.size() == 0) {
                    return null;
                }
                ComponentName[] componentNames = new ComponentName[services.size()];
                int i = 0;
                for (ServiceInfo service : services) {
                    componentNames[i] = new ComponentName(service.packageName, service.name);
                    i++;
                }
                return componentNames;
            }
        }

        return null;
    }

    /**
     * The user's activity stack adjusts the token against its running tasks.
     */
    @Override
    public ActivityToken resolveActivityToken(ActivityToken token, int userId) {
        ActivityStack as = getActivityStack(userId);
        return as.adjustRunningTasks(token);
    }

    /**
     * Returns null, after a log, when the token is null or the stack has no component for it.
     */
    @Override
    public String getCallingPackage(IBinder token, int userId) {
        if (token == null) {
            Log.w(LOG_TAG, "getCallingPackage token=null");
            return null;
        }

        ActivityStack as = getActivityStack(userId);
        ComponentName componentName = as.getComponentByToken(token);
        if (componentName == null) {
            Log.w(LOG_TAG, "getCallingPackage componentName=null");
            return null;
        }
        return componentName.getPackageName();
    }

    /**
     * Returns the component the stack stores for the token, or null for a null token.
     */
    @Override
    public ComponentName getCallingActivity(IBinder token, int userId) {
        if (token == null) {
            Log.w(LOG_TAG, "getCallingActivity token=null");
            return null;
        }
        ActivityStack as = getActivityStack(userId);
        return as.getComponentByToken(token);
    }

    /**
     * Each sender-record method below passes its call to the user's PendingIntentManager, creating
     * that manager on first use.
     */
    @Override
    public SenderRecord createSenderRecord(int uid, String callingPackage, int requestCode, String requestResolvedType, int flags, int type, int userId) {
        PendingIntentManager pim = getPendingIntentManager(userId);
        return pim.createSenderRecord(uid, callingPackage, requestCode, requestResolvedType, flags, type, userId);
    }

    @Override
    public SenderRecord findSenderRecord(int uid, String callingPackage, int flags, String callingFeatureId, int userId) {
        PendingIntentManager pim = getPendingIntentManager(userId);
        return pim.findSenderRecord(uid, callingPackage, flags, callingFeatureId, userId);
    }

    @Override
    public void clearSenderRecords(int cpid, String cpkg, int userId) {
        PendingIntentManager pim = getPendingIntentManager(userId);
        pim.clearSenderRecords(cpid, cpkg);
    }

    @Override
    public void removeSenderRecord(int cpid, String cpkg, int suid, String spkg, int userId) {
        PendingIntentManager pim = getPendingIntentManager(userId);
        pim.removeSenderRecord(cpid, cpkg, suid, spkg, userId);
    }

    @Override
    public int countSenderRecords(String spkg, int userId) {
        PendingIntentManager pim = getPendingIntentManager(userId);
        return pim.countSenderRecords(spkg);
    }

    /**
     * Returns 0 when the pending intent reached the process's client, and -1 when the pid is
     * unknown, the process has no binder, or the remote call fails.
     */
    @Override
    public int dealPendingIntent(int type, int pid, IBinder token, Bundle info, int userId) {
        Log.i(LOG_TAG, "dealPendingIntent type:" + type + "  pid:" + pid + " token:"
            + (token != null ? token.toString() : "null") + " info:" + (info != null ? info.toString() : "null"));

        ProcessTable processTable = getProcessTable(userId);

        ProcessTable.ProcessItem processItem = processTable.getProcessItemByPid(pid);
        if (processItem == null) {
            Log.w(LOG_TAG, "dealPendingIntent not found target process");
            return -1;
        }
        IBinder clientBinder = processItem.getClientBinder();
        if (clientBinder != null) {
            IPluginClient client = IPluginClient.Stub.asInterface(clientBinder);
            try {
                client.dealPendingIntent(type, token, info);
            } catch (RemoteException e) {
                e.printStackTrace();
                return -1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Marks the token in the stack so that its result is not forwarded.
     */
    @Override
    public void markForwardResult(IBinder token, int userId) {
        getActivityStack(userId).setPreventForwardResult(token);
    }

    /**
     * Drops the stack's record for the token.
     */
    @Override
    public void removeActivityToken(IBinder token, int userId) {
        ActivityStack as = getActivityStack(userId);
        as.removeTokenRecord(token);
    }

    /**
     * 为有返回值的插件发送setResult信息
     */
    private void handleForResult(Message msg) {
        // The calling activity's info is looked up by token, then its process's client binder. The
        // stored TokenRecord supplies the token handed to dealForResult. A missing info or binder
        // stops the call after a log.
        ResultRequest request = (ResultRequest) msg.obj;
        ActivityStack activityStack = getActivityStack(request.userId);
        // 获取 callingActivity 的信息
        ActivityInfo info = activityStack.getActivityInfoByToken(request.binder);
        if (info == null) {
            Log.w(LOG_TAG, "doForResult getCallingActivityInfo is null");
            return;
        }
        IBinder clientBinder = getProcessTable(request.userId).getClientBinderForComponent(info);
        if (clientBinder == null) {
            Log.w(LOG_TAG, "doForResult client is null");
            return;
        }
        ActivityStack.TokenRecord launchInfo = activityStack.getTokenRecord(request.binder);
        IPluginClient client = IPluginClient.Stub.asInterface(clientBinder);

        try {
            client.dealForResult(launchInfo.token, null, request.requestCode, request.intent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 异步处理带返回值的启动结果
     */
    @Override
    public boolean sendForResult(IBinder binder, int requestCode, Intent request, int userId) {
        ResultRequest resultRequest = new ResultRequest(requestCode, request, binder, userId);
        Message msg = Message.obtain();
        msg.what = 8;
        msg.obj = resultRequest;
        handler.sendMessage(msg);
        return true;
    }

    // 最近被杀进程数未超过 5 个时，先杀其他用户的进程，再杀本用户中不含 thisPkg 的进程
    private void killProcessesIfPossible(int quota, int thisId, String thisPkg) {
        // The limit is checked only after a whole user's table has been processed, so one table
        // can push the total past 5. For example, with quota 3, killing 2 in one user gives 5 and
        // continues, and killing 1 more in the next gives 6 and returns. HashMap order decides
        // which users are visited first.
        int killNum = 0;
        for (Map.Entry<Integer, ProcessTable> entry : processTables.entrySet()) {
            if (entry.getKey() != thisId) {
                List<ProcessTable.ProcessItem> processItems = entry.getValue().getAllProcessItems();
                for (ProcessTable.ProcessItem item : processItems) {
                    IBinder clientBinder = item.getClientBinder();
                    List<String> packages = item.getPackages();
                    // In other users, a process is spared when its first package is on the
                    // GOOGLE_PACKAGES whitelist.
                    if (packages != null && PackageWhitelists.GOOGLE_PACKAGES.contains(packages.get(0))) {
                        continue;
                    }
                    if (clientBinder != null) {
                        IPluginClient client = IPluginClient.Stub.asInterface(clientBinder);
                        try {
                            client.forceKill();
                            ++killNum;
                            // Each successful kill is recorded, so later getKillCount calls count
                            // it toward the limit.
                            KillQuotaTracker.recordKill(item.stubProcessName);
                        } catch (RemoteException e) {
                            // do nothing
                        }
                    }
                }
                if (quota + killNum > 5) {
                    return;
                }
            }
        }
        if (quota + killNum > 5) {
            return;
        }
        
        List<ProcessTable.ProcessItem> processItems = getProcessTable(thisId).getAllProcessItems();
        for (ProcessTable.ProcessItem item : processItems) {
            IBinder clientBinder = item.getClientBinder();
            List<String> packages = item.getPackages();
            // In the current user, processes hosting the package being launched are spared, so the
            // launch does not kill its own process.
            if (packages != null && packages.contains(thisPkg)) {
                continue;
            }
            if (clientBinder != null) {
                IPluginClient client = IPluginClient.Stub.asInterface(clientBinder);
                try {
                    client.forceKill();
                    KillQuotaTracker.recordKill(item.stubProcessName);
                    ++killNum;
                } catch (RemoteException e) {
                    // do nothing
                }
            }
        }

        if (quota + killNum > 5) {
            return;
        }

    }

    /**
     * Kills every process of the user that does not host callingPackage, with no kill limit, and
     * records each kill in KillQuotaTracker.
     */
    @Override
    public void killOtherPackageProcesses(Intent targetIntent, String callingPackage, int userId) {
        List<ProcessTable.ProcessItem> processItems = getProcessTable(userId).getAllProcessItems();
        for (ProcessTable.ProcessItem item : processItems) {
            IBinder clientBinder = item.getClientBinder();
            List<String> packages = item.getPackages();
            if (packages != null && packages.contains(callingPackage)) {
                continue;
            }
            if (clientBinder != null) {
                IPluginClient client = IPluginClient.Stub.asInterface(clientBinder);
                try {
                    client.forceKill();
                    KillQuotaTracker.recordKill(item.stubProcessName);
                } catch (RemoteException e) {
                    // do nothing
                }
            }
        }
    }

    private void updateProcessState() {
    }

    @Override
    public ServiceInfo getStubServiceInfo(int pid, int callingUid, ServiceInfo service, int userId) {
        return null;
    }

    @Override
    public boolean handleUserRemoval(int userId, boolean removing) {
        return true;
    }

    /**
     * The unchecked cast to T is erased at run time, so any Throwable, checked or not, is thrown
     * as it is. The RuntimeException return type only lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Carries startActivity's arguments to the code 1 handler message.
     */
    private static class LaunchRequest {
        public Intent intent;
        public ActivityInfo targetInfo;
        public IBinder callerBinder;
        public int requestCode;
        public Bundle options;
        public int userId;
    }

    /**
     * Carries sendForResult's arguments to the code 8 handler message.
     */
    private static class ResultRequest {
        final int requestCode;
        final Intent intent;
        final IBinder binder;
        final int userId;

        ResultRequest(int requestCode, Intent intent, IBinder binder, int userId) {
            this.requestCode = requestCode;
            this.intent = intent;
            this.binder = binder;
            this.userId = userId;
        }
    }

    /**
     * Runs on the handler's Looper thread. Code 7 and code 9 start separate threads to do their
     * kills.
     */
    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleLaunchActivity(msg);
                    break;
                case 2:
                    handleReservedMessage(msg);
                    break;
                case 3:
                    handleSpareMessage(msg);
                    break;
                case 5:
                    handleForceStop(msg);
                    break;
                case 6:
                    handleServiceDoneExecuting(msg);
                    break;
                case 7:
                    killProcessesInThread(msg);
                    break;
                case 8:
                    handleForResult(msg);
                    break;
                case 9:
                    killProcessesIfNotForeground(msg);
                    break;

                default:
                    Log.w(LOG_TAG, "Unknown event");
            }
        }
    }

    /**
     * A pending activity start. toString gives package/class, which is the text sent with
     * start_activity_fail.
     */
    private static class StartRecord {

        final long startTime;
        final String className;
        final String packageName;
        final int userId;

        StartRecord(long startTime, @NonNull ComponentName component, int userId) {
            this.startTime = startTime;
            this.className = component.getClassName();
            this.packageName = component.getPackageName();
            this.userId = userId;
        }

        @Override
        public String toString() {
            return packageName + "/" + className;
        }
    }


    private void handleReservedMessage(Message msg) {

    }

    private void handleForceStop(Message msg) {

    }

    private void handleServiceDoneExecuting(Message msg) {

    }

    private static final Comparator<ActivityManager.RunningAppProcessInfo> PROCESS_IMPORTANCE_COMPARATOR =
        new Comparator<ActivityManager.RunningAppProcessInfo>() {
            @Override
            public int compare(ActivityManager.RunningAppProcessInfo a, ActivityManager.RunningAppProcessInfo b) {
                if (a.importance == b.importance) {
                    return 0;
                }
                return a.importance > b.importance ? 1 : -1;
            }
        };

    /**
     * The first report comes 60 * 1000 = 60000 ms after scheduling and then every 3 * 60 * 60 *
     * 1000 = 10800000 ms, which is three hours. Each call adds one more task to the same timer.
     */
    private void scheduleGuardTimer() {
        if (guardTimer == null) {
            guardTimer = new Timer();
        }

        guardTimer.schedule(new PerformanceReportTask(), 60 * 1000, 3 * 60 * 60 * 1000);
    }

    /**
     * Kills only processes with this app's uid whose name starts with the package name plus
     * ":Plugin". For example, package "x" matches "x:Plugin1" but not "x" itself. Any exception is
     * logged.
     */
    private void killPluginProcesses(boolean killPluginProcess) {

        if (!killPluginProcess) {
            return;
        }

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
            if (processInfos == null) {
                return;
            }

            for (ActivityManager.RunningAppProcessInfo rapi : processInfos) {
                if (android.os.Process.myUid() == rapi.uid) {
                    if (!TextUtils.isEmpty(rapi.processName)
                        && rapi.processName.startsWith(context.getPackageName() + ":Plugin")) {
                        android.os.Process.killProcess(rapi.pid);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e + "");
        }
    }

    /**
     * Runs on the Timer's thread and reports the device model and this process's PSS, which
     * Debug.getPss gives in kilobytes.
     */
    private static class PerformanceReportTask extends TimerTask {

        @Override
        public void run() {
            Map<String, String> params = new HashMap<>();
            params.put("model", Build.MODEL);
            params.put("pss", String.valueOf(Debug.getPss()));
            MSReporter.onEvent(PluginApplication.getAppContext(), "guard_performance", (HashMap<String, String>) params);
        }
    }

    /**
     * Returns the first user whose stack has this task on top, or -1 when none does.
     */
    public int getUserIdForTask(int taskId) {
        for (int userId : activityStacks.keySet()) {
            if (activityStacks.get(userId).getTopTaskId() == taskId) {
                return userId;
            }
        }
        return -1;
    }

    /**
     * Returns a copy of the process-table keys, so only users whose table has been created appear.
     */
    @Override
    public List<Integer> getUserIds() {
        return new ArrayList<>(processTables.keySet());
    }

}
