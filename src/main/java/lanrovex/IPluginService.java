/*
 * Declares the calls a plugin process can make on the engine binder: container package queries and
 * installs, component resolution and the choice of stub components, the process, activity,
 * service, provider and receiver lifecycle, and PendingIntent sender records. The methods fall
 * into three groups: package calls, calls about running container apps, and reports from the
 * plugin processes. The nested Stub is the base a server extends, and asInterface turns a received
 * IBinder into this interface.
 */
package lanrovex;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.dralerio.droidplugin.pm.ProcessStubInfo;

import java.util.List;

/**
 * The engine binder, served by the host process (BaseProcessManager). Other processes get it
 * from the main provider (PluginApplication.getPluginService). The last int is the container
 * user; the host adds the caller's pid and uid itself. No method throws: a call that cannot
 * reach the host gives null, 0 or false.
 */
public interface IPluginService extends IInterface {
    // Container packages (MSDocker.pluginManager()).
    PackageInfo getPackageInfo(String packageName, int flags, int userId);

    void installPackage(String apkPath, int flags, IPackageInstallCallback callback, int userId);

    /**
     * Takes a PackageInfo the caller already holds instead of an APK path, and puts userId before
     * the callback rather than after it as installPackage does.
     */
    void installPackageFromSys(PackageInfo info, int userId, IPackageInstallCallback callback);

    int getInstallType(String packageName, int userId);

    Bundle getAppStorageInfo(String packageName, int userId);

    boolean isPluginInstalled(String packageName, int userId);

    ApplicationInfo getApplicationInfo(String packageName, int flags, int userId);

    ServiceInfo getServiceInfo(ComponentName component, int flags, int userId);

    /**
     * The resolve and broadcast-query calls name the calling uid explicitly, apart from the pid
     * and uid the host adds on its own; queryIntentActivities takes no calling uid.
     */
    ActivityInfo resolveActivityInfo(int callingUid, Intent intent, int flags, int userId);

    ServiceInfo resolveServiceInfo(int callingUid, Intent intent, int flags, int userId);

    ProviderInfo resolveContentProvider(int callingUid, String authority, int flags, int userId);

    List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags, int userId);

    List<ResolveInfo> queryBroadcastReceivers(int callingUid, Intent intent, String resolvedType, int flags, int userId);

    List<IntentFilter> getReceiverIntentFilters(ActivityInfo receiver, int userId);

    int getVirtualUid(String packageName, int uid, int userId);

    void clearAppData(int callingUid, String packageName, int userId);

    void clearApplicationUserData(String packageName, Object observer, int userId);

    String getUidProperty(int vuid, int pid, String key, int userId);

    void setUidProperty(int vuid, int pid, String key, String value, int userId);

    /**
     * These three calls take no container user argument, unlike the calls around them.
     */
    String getConfig(String key);

    int getMode();

    IntentFilter fixIntentFilter(IntentFilter filter);

    // Running container apps.
    void iniProcessAndApplication(String packageName, Intent launchIntent, IActivityCallback callback, int userId);

    int startMainActivityByService(Intent launchIntent, IBinder resultTo, int requestCode, Bundle options, IActivityCallback callback, int userId);

    boolean isAppAlive(Intent launchIntent, int userId);

    void removeActivityCallback(IActivityCallback callback, int userId);

    /**
     * PluginBroadcastManager sends package-change broadcasts through
     * MSDocker.pluginManager().broadcastIntent with -2 as callingPid and no result receiver, data
     * or extras.
     */
    int broadcastIntent(int callingPid, Intent intent, IBinder resultTo, String resultData, Bundle resultExtras, int userId);

    void recordBroadcast(Intent intent, Intent wrapped, String resolvedType);

    ServiceInfo selectStubService(ServiceInfo target, int userId);

    ProviderInfo selectStubProvider(ProviderInfo target, String authority, int userId);

    /**
     * selectStubActivity starts from an ActivityInfo already resolved, while
     * selectStubActivityForCaller has only the Intent and the calling uid to go on.
     */
    ActivityInfo selectStubActivity(ActivityInfo target, Intent intent, IBinder resultTo, int requestCode, int userId);

    ActivityInfo selectStubActivityForCaller(int callingUid, Intent intent, IBinder resultTo, int requestCode, int userId);

    void startProviderProcess(String packageName, String processName, int userId);

    int getServiceRecordId(ServiceInfo service, String name, int userId);

    void onServiceBind(ServiceInfo service, IBinder connection, ComponentName component, int userId);

    void onServiceUnbind(ServiceInfo service, IBinder connection, int userId);

    boolean stopService(Intent intent, ServiceInfo service, int startId, int userId);

    ComponentName[] getServicesInProcess(String processName, int userId);

    /**
     * ProcessTable.getRunningProcesses, with the same package filter, builds such entries from the
     * target process name, pid, package list and virtual uid; a null package there lists every
     * process.
     */
    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(String packageName, int userId);

    void forceStopPackage(String packageName, int userId);

    void killApplicationProcess(String packageName, int userId);

    void killBackgroundProcesses(String packageName, int userId);

    ActivityToken filterTasks(ActivityToken token, int userId);

    boolean finishActivityAffinity(IBinder token, int userId);

    void markForwardResult(IBinder token, int userId);

    String getCallingPackage(IBinder token, int userId);

    ComponentName getCallingActivity(IBinder token, int userId);

    String getPackageForIntentSender(IBinder sender, int userId);

    int getUidForIntentSender(IBinder sender, int userId);

    /**
     * ProcessTable.ProcessItem keeps the senders a process registers, mapped to their creator
     * package, and answers a sender's package and virtual uid from that map.
     */
    void registerIntentSender(IBinder sender, int type, String packageName, int userId);

    /**
     * PendingIntentManager.createSenderRecord takes the same arguments but stores only uid and
     * calling package, the two keys its find and remove calls match on.
     */
    SenderRecord createSenderRecord(int uid, String callingPackage, int requestCode, String resolvedType, int flags, int type, int userId);

    SenderRecord findSenderRecord(int uid, String callingPackage, int flags, String callingFeatureId, int userId);

    int dealPendingIntent(int type, int pid, IBinder token, Bundle info, int userId);

    // Reports of the plugin processes.
    ProcessStubInfo getProcessStubInfo(String stubProcessName);

    /**
     * ProcessTable.registerProcess takes the same names, binder and refCnt, with the caller's pid
     * in front instead of the container user.
     */
    void registerProcess(String stubProc, String targProc, String targPkg, IBinder client, int refCnt, int userId);

    boolean registerApplicationCallback(int processType, ProcessStubInfo stubInfo, IBinder token, int copyIndex);

    void onApplicationCreate(String packageName, String processName, int userId);

    void onLaunchActivity(String packageName, int userId);

    /**
     * ProcessTable's handlers for these events add the target's package to the calling process's
     * package list for created activities, services and providers; activity destruction changes
     * nothing there.
     */
    void onActivityCreated(ActivityInfo target, ActivityInfo stub, IBinder token, int taskId, int userId);

    void onActivityStarted(ActivityInfo target, ActivityInfo stub, Intent intent, int userId);

    void onActivityResume(ActivityInfo target, int userId);

    void onActivityFirstFrame(ActivityInfo target, int userId);

    void onActivityDestroyed(ActivityInfo target, ActivityInfo stub, IBinder token, int userId);

    void onServiceCreated(String packageName, String serviceName, ServiceInfo stub, int userId);

    void onServiceDestroyed(ServiceInfo target, ServiceInfo stub, int userId);

    void onProviderCreated(ProviderInfo target, ProviderInfo stub, int userId);

    Intent registerReceiver(String packageName, IntentFilter filter, IBinder receiver, String permission, String scheduler, String processName, int userId);

    void unregisterReceiver(String action, String packageName, IBinder receiver, int userId);

    boolean sendForResult(IBinder token, int requestCode, Intent data, int userId);

    void removeActivityToken(IBinder token, int userId);

    /**
     * Base for a server of this interface: the constructor hands IPluginService.class to
     * BinderCalls.Stub and leaves every interface method abstract for the subclass.
     */
    abstract class Stub extends BinderCalls.Stub implements IPluginService {
        public Stub() {
            super(IPluginService.class);
        }

        /**
         * Wraps a received binder as an IPluginService through BinderCalls, given the interface
         * class.
         */
        public static IPluginService asInterface(IBinder obj) {
            return BinderCalls.asInterface(obj, IPluginService.class);
        }
    }
}
