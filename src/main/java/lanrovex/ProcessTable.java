/*
 * Keeps one container user's plugin processes, keyed by pid in registration order, together with
 * the target reserved for each stub process before that process starts. registerProcess consumes
 * the reservation to build a ProcessItem, whose virtual uid and stub id are computed once at
 * construction; the component callbacks then add packages and services to the item of the calling
 * pid. Lookups scan the items linearly under the table's lock, and ProcessItem takes the same lock
 * where it reads table state or its service map. init must run before the first registration,
 * because each item reads the table's userId.
 */
package lanrovex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.dralerio.droidplugin.pm.PluginComponentInfo;
import com.dralerio.droidplugin.pm.PluginManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One container user's running plugin processes, by pid: which stub process each is, which
 * target process of which container apps it runs, its client binder, and what runs in it.
 */
class ProcessTable {
    /**
     * LinkedHashMap keeps registration order, so scans return the earliest matching process;
     * re-registering a pid replaces the item but keeps its original position.
     */
    private final Map<Integer, ProcessItem> items = new LinkedHashMap<>();
    /**
     * The target each stub process was reserved for before it started, by stub process name.
     */
    private final Map<String, PluginComponentInfo> targetRecords = new HashMap<>();
    /**
     * Read by each ProcessItem for its virtual uid lookups; it stays 0 until init runs.
     */
    private int userId;

    /**
     * Returns this so the table can be created and initialized in one expression.
     */
    ProcessTable init(Context context, int userId) {
        this.userId = userId;
        return this;
    }

    /**
     * A process that does not name its target gets the one reserved for its stub.
     */
    synchronized ProcessItem registerProcess(int cpid, String stubProc, String targProc, String targPack, IBinder client, int refCnt) {
        // Removed even when targProc is given, so a reservation is used at most once and cannot
        // leak onto a later process of the same stub.
        PluginComponentInfo reserved = targetRecords.remove(stubProc);
        if (targProc == null && reserved != null) {
            targProc = reserved.processName;
            targPack = reserved.packageName;
        }
        ProcessItem item = new ProcessItem(cpid, stubProc, targProc, targPack, client);
        // A second registration with the same pid replaces the earlier item.
        items.put(cpid, item);
        return item;
    }

    synchronized ProcessItem removeProcess(int uid, int pid, String procName) {
        // Only the pid selects the item; the removed item, or null when the pid is unknown, is
        // returned.
        return items.remove(pid);
    }

    synchronized void addTargetRecord(ComponentInfo stub, PluginComponentInfo target) {
        targetRecords.put(stub.processName, target);
    }

    synchronized boolean hasProcess(String stubProc) {
        for (ProcessItem item : items.values()) {
            if (item.stubProcessName.equals(stubProc)) {
                return true;
            }
        }
        return false;
    }

    synchronized ProcessQueryResult<ActivityManager.RunningAppProcessInfo> getRunningProcesses(String packageName) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        for (ProcessItem item : items.values()) {
            // A null packageName lists every process; otherwise a process matches when any of its
            // packages equals it.
            if (packageName == null || item.packages.contains(packageName)) {
                ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(item.targetProcessName,
                        item.pid, item.packages.toArray(new String[0]));
                // The uid reported is the item's virtual uid, not the process's real one.
                info.uid = item.uid;
                list.add(info);
            }
        }
        return new ProcessQueryResult<>(list);
    }

    synchronized List<ProcessItem> getProcessItemsByPackage(String packageName) {
        List<ProcessItem> list = new ArrayList<>();
        for (ProcessItem item : items.values()) {
            if (item.packages.contains(packageName)) {
                list.add(item);
            }
        }
        return list;
    }

    synchronized List<ProcessItem> findSameTargetItems(ProcessItem target) {
        List<ProcessItem> list = new ArrayList<>();
        for (ProcessItem item : items.values()) {
            // Identity comparison leaves the target item out, so the list holds only other
            // processes running the same target process name.
            if (item != target && item.targetProcessName.equals(target.targetProcessName)) {
                list.add(item);
            }
        }
        return list;
    }

    synchronized List<ProcessItem> findProcessItems(Set<String> targetProcessNames) {
        List<ProcessItem> list = new ArrayList<>();
        for (ProcessItem item : items.values()) {
            if (targetProcessNames.contains(item.targetProcessName)) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * By target or stub process name.
     */
    synchronized ProcessItem findProcessItemByName(String processName) {
        for (ProcessItem item : items.values()) {
            // The first item in registration order wins, whether it matched on its target or its
            // stub name.
            if (item.targetProcessName.equals(processName) || item.stubProcessName.equals(processName)) {
                return item;
            }
        }
        return null;
    }

    synchronized List<ProcessItem> getAllProcessItems() {
        // A copy, so callers can iterate without holding the table's lock; the items in it are
        // still the shared objects.
        return new ArrayList<>(items.values());
    }

    synchronized ProcessItem getProcessItemByPid(int pid) {
        return items.get(pid);
    }

    synchronized int getProcessCount() {
        return items.size();
    }

    synchronized Collection<String> getPackageNames(int pid) {
        ProcessItem item = items.get(pid);
        // Hands out the item's own package list, not a copy, and an immutable empty list when the
        // pid is unknown.
        return item != null ? item.packages : Collections.<String>emptyList();
    }

    synchronized Map<String, List<Integer>> getPackagePids() {
        Map<String, List<Integer>> map = new HashMap<>();
        for (ProcessItem item : items.values()) {
            for (String pkg : item.packages) {
                List<Integer> pids = map.get(pkg);
                if (pids == null) {
                    pids = new ArrayList<>();
                    map.put(pkg, pids);
                }
                // A process with several packages appears under each of them: pid 1234 running
                // packages a and b gives a to [1234] and b to [1234].
                pids.add(item.pid);
            }
        }
        return map;
    }

    /**
     * The process running this component's target process, found by process and package name.
     */
    synchronized ProcessItem getProcessForActivity(ActivityInfo info) {
        // Matching uses only the wrapper's processName and packageName, through find.
        return find(new PluginComponentInfo(info));
    }

    synchronized IBinder getClientBinder(PluginComponentInfo info) {
        // A null info gives null instead of failing in find.
        ProcessItem item = info != null ? find(info) : null;
        return item != null ? item.client : null;
    }

    synchronized IBinder getClientBinderForComponent(ComponentInfo info) {
        return getClientBinder(new PluginComponentInfo(info));
    }

    private ProcessItem find(PluginComponentInfo info) {
        for (ProcessItem item : items.values()) {
            // A process matches when its target process name equals the component's and the
            // component's package is among its packages; for process "p:remote" of package "a", an
            // item targeting "p:remote" with packages [a, b] matches.
            if (item.targetProcessName.equals(info.processName) && item.packages.contains(info.packageName)) {
                return item;
            }
        }
        return null;
    }

    synchronized void onActivityCreated(int cpid, int cuid, ActivityInfo targetInfo, ActivityInfo stubInfo) {
        ProcessItem item = items.get(cpid);
        if (item != null) {
            // Only the package is recorded; the activity itself is not kept per process.
            item.addPackage(targetInfo.packageName);
        }
    }

    /** Nothing is kept per activity: the activity stack tracks them. */
    void onActivityDestroyed(int cpid, int cuid, ActivityInfo targetInfo, ActivityInfo stubInfo) {
    }

    synchronized void onServiceCreated(int cpid, int cuid, String targetPkg, String serviceName, ServiceInfo stubInfo) {
        ProcessItem item = items.get(cpid);
        if (item != null) {
            // A minimal ServiceInfo with only package and name; keyed by name, so a service
            // created again replaces its earlier entry.
            ServiceInfo service = new ServiceInfo();
            service.packageName = targetPkg;
            service.name = serviceName;
            item.addPackage(targetPkg);
            item.services.put(serviceName, service);
        }
    }

    synchronized void onServiceDestroyed(int cpid, int cuid, ServiceInfo targetInfo, ServiceInfo stubInfo) {
        ProcessItem item = items.get(cpid);
        if (item != null) {
            // Removed by the target's name only; the package stays in the process's package list.
            item.services.remove(targetInfo.name);
        }
    }

    synchronized void onProviderCreated(int cpid, int cuid, ProviderInfo targetInfo, ProviderInfo stubInfo) {
        ProcessItem item = items.get(cpid);
        if (item != null) {
            item.addPackage(targetInfo.packageName);
        }
    }

    /**
     * Non-static, so each item reads its table's userId and items and can lock the table.
     */
    class ProcessItem {
        final String stubProcessName;
        final String targetProcessName;
        final int stubId;
        /**
         * Volatile, so a write made outside any lock is seen by other threads reading it.
         */
        volatile boolean applicationCreated;
        private final int pid;
        private final int uid;
        private final IBinder client;
        /**
         * Wall-clock time taken when the item is constructed.
         */
        private final long startTime = System.currentTimeMillis();
        /**
         * The first entry is the package given at registration; later packages are appended
         * without duplicates.
         */
        private final List<String> packages = new ArrayList<>();
        private final Map<String, ServiceInfo> services = new HashMap<>();
        /**
         * The IntentSenders this process registered, with their creator package.
         */
        private final Map<IBinder, String> senders = new HashMap<>();

        ProcessItem(int pid, String stubProcessName, String targetProcessName, String packageName, IBinder client) {
            this.pid = pid;
            this.stubProcessName = stubProcessName;
            this.targetProcessName = targetProcessName;
            this.client = client;
            this.stubId = ComponentResolver.getStubId(stubProcessName);
            // The virtual uid comes from the registration package alone and is not recomputed as
            // packages are added.
            this.uid = PluginManager.getInstance().getVUid(packageName, -1, userId);
            packages.add(packageName);
        }

        /**
         * Callers hold the table's lock, which guards this list.
         */
        private void addPackage(String pkg) {
            if (!packages.contains(pkg)) {
                packages.add(pkg);
            }
        }

        /**
         * False when another live process of this table already runs in the same stub.
         */
        boolean shouldReleaseStub() {
            // Locks the table because items belongs to it; with two live items on stub ":p1",
            // neither may release the stub.
            synchronized (ProcessTable.this) {
                for (ProcessItem item : items.values()) {
                    if (item != this && item.stubProcessName.equals(stubProcessName)) {
                        return false;
                    }
                }
                return true;
            }
        }

        List<String> getPackages() {
            // The live list, read without the table's lock.
            return packages;
        }

        long getStartTime() {
            return startTime;
        }

        String getMainProcessName() {
            return targetProcessName;
        }

        IBinder getClientBinder() {
            return client;
        }

        int getPid() {
            return pid;
        }

        int getUid() {
            return uid;
        }

        synchronized void registerIntentSender(IBinder sender, int type, String pkg) {
            // Guarded by the item's own monitor, separate from the table's lock; registering the
            // same sender again overwrites its package.
            senders.put(sender, pkg);
        }

        synchronized String getPackageForSender(IBinder sender) {
            return senders.get(sender);
        }

        int getVUidForSender(IBinder sender) {
            String pkg = getPackageForSender(sender);
            // -1 when the sender was never registered with this process; otherwise the virtual uid
            // of its creator package in this table's user.
            return pkg != null ? PluginManager.getInstance().getVUid(pkg, -1, userId) : -1;
        }

        Set<ServiceInfo> getRunningServices() {
            synchronized (ProcessTable.this) {
                // Copied under the table's lock because onServiceCreated and onServiceDestroyed
                // change the map under that lock.
                return new HashSet<>(services.values());
            }
        }
    }
}
