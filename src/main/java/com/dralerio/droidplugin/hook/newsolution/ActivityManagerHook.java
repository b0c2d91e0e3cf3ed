/*
 * Intercepts calls on the system activity-manager binder interface so that plugin packages running
 * inside the host appear to the system as the host, and system answers appear to plugins as if
 * they were about the plugins themselves. registerHooks maps each interface method name to a hook
 * object; a hook may rewrite the argument array in beforeInvoke, supply its own answer through
 * HookResult, or replace the system's answer in afterInvoke, and an extra slot on HookResult
 * carries state from the first step to the second. Plugin activities, services and providers are
 * swapped for stub components picked by the PluginPackageManager singleton, with the real target
 * carried in intent extras such as "com.dralerio.droidplugin.OldIntent", "target_info" and
 * "target_vuid". Most decisions read the running plugin package and user id from DockerClient and
 * ask isPluginPackage whether an argument names a plugin. The static helpers near the top are
 * shared by the hook classes below.
 */
package com.dralerio.droidplugin.hook.newsolution;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.UserInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.android.internal.os.ParcelBinder;
import com.dopen.bridge.PendingIntentActivityBridge;
import com.dopen.bridge.PendingIntentReceiverBridge;
import com.dopen.bridge.PendingIntentServiceBridge;
import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.PluginConfig;
import com.dralerio.droidplugin.R;
import com.dralerio.droidplugin.client.BroadcastBlocker;
import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.client.NotificationHelper;
import com.dralerio.droidplugin.client.PluginClientHelper;
import com.dralerio.droidplugin.client.ServiceConnectionRegistry;
import com.dralerio.droidplugin.core.ActivityStackManager;
import com.dralerio.droidplugin.core.IntentFixer;
import com.dralerio.droidplugin.core.PluginContextHolder;
import com.dralerio.droidplugin.hook.MethodHook;
import com.dralerio.droidplugin.hook.MethodHook.HookResult;
import com.dralerio.droidplugin.hook.NativeHookFactory;
import com.dralerio.droidplugin.hook.handle.ActivityIntentHook;
import com.dralerio.droidplugin.hook.handle.ArgumentIndexHook;
import com.dralerio.droidplugin.hook.handle.DefaultHookHandler;
import com.dralerio.droidplugin.hook.handle.PluginInstrumentation;
import com.dralerio.droidplugin.pm.PluginPackageManager;
import com.dralerio.droidplugin.stub.PluginStub;
import com.dralerio.droidplugin.utils.ComponentUtils;
import com.dralerio.droidplugin.utils.CrashReporter;
import com.dralerio.droidplugin.utils.TaskDescriptionUtils;
import com.dralerio.helper.DeviceAppUtils;
import com.dralerio.helper.Log;
import com.dralerio.helper.ProxyFactory;
import com.qihoo.msdocker.MSDocker;
import com.qihoo.plugin.PluginConstants;
import com.qihoo.view.ChooserActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanrovex.IActivityManagerMirror;
import lanrovex.ActivityToken;
import lanrovex.AuthorityFilter;
import lanrovex.ClassUtils;
import lanrovex.DockerActivityHelper;
import lanrovex.DockerIntents;
import lanrovex.HomeLauncher;
import lanrovex.LaunchWhitelist;
import lanrovex.MultipleDeviceChecker;
import lanrovex.PackageWhitelists;
import lanrovex.ParceledListReflection;
import lanrovex.PluginBroadcastManager;
import lanrovex.ProviderProxy;
import lanrovex.ProviderRecordFactory;
import lanrovex.ReflectionUtils;

/**
 * Holds one hook per intercepted method name in the inherited hookMap, filled by registerHooks,
 * plus the binder of the wrapped system interface.
 */
public class ActivityManagerHook extends BinderHook {

    private static final String TAG = "ActivityManagerHook";

    /**
     * Binder of the wrapped base interface, captured once in the constructor so that AsBinderHook
     * answers every asBinder call with this same object.
     */
    private final IBinder binder;

    public ActivityManagerHook(Context context, IInterface base) {
        super(context, base);
        binder = base.asBinder();
    }

    @Override
    protected void registerHooks() {
        hookMap.put("asBinder", new AsBinderHook(context));
        hookMap.put("startActivity", new StartActivityBaseHook(context));
        hookMap.put("startActivityAsUser", new StartActivityAsUserHook(context));
        hookMap.put("startActivityAsCaller", new StartActivityAsCallerHook(context));
        hookMap.put("startActivityAndWait", new StartActivityAndWaitHook(context));
        hookMap.put("startActivityWithConfig", new StartActivityWithConfigHook(context));
        hookMap.put("startActivityIntentSender", new StartActivityIntentSenderHook(context));
        hookMap.put("startVoiceActivity", new StartVoiceActivityHook(context));
        hookMap.put("startNextMatchingActivity", new StartNextMatchingActivityHook(context));
        hookMap.put("startActivityFromRecents", new StartActivityFromRecentsHook(context));
        hookMap.put("finishActivity", new FinishActivityHook(context));
        hookMap.put("finishActivityAffinity", new FinishActivityAffinityHook(context));
        hookMap.put("registerReceiver", new RegisterReceiverHook(context));
        hookMap.put("broadcastIntent", new BroadcastIntentHook(context));
        hookMap.put("unbroadcastIntent", new UnbroadcastIntentHook(context));
        hookMap.put("moveTaskToBack", new MoveTaskToBackHook(context));
        hookMap.put("moveActivityTaskToBack", new MoveActivityTaskToBackHook(context));
        hookMap.put("getCallingPackage", new GetCallingPackageHook(context));
        hookMap.put("getCallingActivity", new GetCallingActivityHook(context));
        hookMap.put("getAppTasks", new GetAppTasksHook(context));
        hookMap.put("addAppTask", new AddAppTaskHook(context));
        hookMap.put("getTasks", new GetTasksHook(context));
        hookMap.put("getServices", new GetServicesHook(context));
        hookMap.put("getProcessesInErrorState", new GetProcessesInErrorStateHook(context));
        hookMap.put("getContentProvider", new GetContentProviderHook(context));
        hookMap.put("getContentProviderExternal", new GetContentProviderExternalHook(context));
        hookMap.put("removeContentProviderExternal", new RemoveContentProviderExternalHook(context));
        hookMap.put("publishContentProviders", new PublishContentProvidersHook(context));
        hookMap.put("getRunningServiceControlPanel", new GetRunningServiceControlPanelHook(context));
        hookMap.put("startService", new StartServiceHook(context));
        hookMap.put("stopService", new StopServiceHook(context));
        hookMap.put("stopServiceToken", new StopServiceTokenHook(context));
        hookMap.put("setServiceForeground", new SetServiceForegroundHook(context));
        hookMap.put("bindService", new BindServiceHook(context));
        hookMap.put("unbindService", new UnbindServiceHook(context));
        hookMap.put("publishService", new PublishServiceHook(context));
        hookMap.put("unbindFinished", new UnbindFinishedHook(context));
        hookMap.put("peekService", new PeekServiceHook(context));
        hookMap.put("bindBackupAgent", new BindBackupAgentHook(context));
        hookMap.put("backupAgentCreated", new BackupAgentCreatedHook(context));
        hookMap.put("unbindBackupAgent", new UnbindBackupAgentHook(context));
        hookMap.put("killApplicationProcess", new KillApplicationProcessHook(context));
        hookMap.put("startInstrumentation", new StartInstrumentationHook(context));
        hookMap.put("getActivityClassForToken", new GetActivityClassForTokenHook(context));
        hookMap.put("getPackageForToken", new GetPackageForTokenHook(context));
        // Argument positions for plain getIntentSender: type 0, package 1, requestCode 4, intents
        // 5, resolvedTypes 6, flags 7, options 8, userId 9. Positions 2 and 3 are only read for
        // logging.
        hookMap.put("getIntentSender", new GetIntentSenderHook(context, 0, 1, 4, 5, 6, 7, 8, 9));
        hookMap.put("clearApplicationUserData", new ClearApplicationUserDataHook(context));
        hookMap.put("handleIncomingUser", new HandleIncomingUserHook(context));
        hookMap.put("grantUriPermission", new GrantUriPermissionHook(context));
        hookMap.put("getPersistedUriPermissions", new GetPersistedUriPermissionsHook(context));
        hookMap.put("killBackgroundProcesses", new KillBackgroundProcessesHook(context));
        hookMap.put("forceStopPackage", new ForceStopPackageHook(context));
        hookMap.put("getRunningAppProcesses", new GetRunningAppProcessesHook(context));
        hookMap.put("getRunningExternalApplications", new GetRunningExternalApplicationsHook(context));
        hookMap.put("getMyMemoryState", new GetMyMemoryStateHook(context));
        hookMap.put("crashApplication", new CrashApplicationHook(context));
        hookMap.put("grantUriPermissionFromOwner", new GrantUriPermissionFromOwnerHook(context));
        hookMap.put("checkGrantUriPermission", new CheckGrantUriPermissionHook(context));
        hookMap.put("startActivities", new StartActivitiesHook(context));
        hookMap.put("getPackageScreenCompatMode", new GetPackageScreenCompatModeHook(context));
        hookMap.put("setPackageScreenCompatMode", new SetPackageScreenCompatModeHook(context));
        hookMap.put("getPackageAskScreenCompat", new GetPackageAskScreenCompatHook(context));
        hookMap.put("setPackageAskScreenCompat", new SetPackageAskScreenCompatHook(context));
        hookMap.put("navigateUpTo", new NavigateUpToHook(context));
        hookMap.put("serviceDoneExecuting", new ServiceDoneExecutingHook(context));
        hookMap.put("isUserRunning", new IsUserRunningHook(context));
        hookMap.put("checkPermission", new CheckPermissionHook(context));
        hookMap.put("checkPermissionWithToken", new CheckPermissionHook(context));
        hookMap.put("checkPermissionForDevice", new CheckPermissionHook(context));
        hookMap.put("getUidForIntentSender", new GetUidForIntentSenderHook(context));
        hookMap.put("getCurrentUser", new GetCurrentUserHook(context));
        hookMap.put("getPackageForIntentSender", new GetPackageForIntentSenderHook(context));
        hookMap.put("getInfoForIntentSender", new GetInfoForIntentSenderHook(context));
        // Exactly one of the two up-navigation queries is hooked: shouldUpRecreateTask from L,
        // targetTaskAffinityMatchesActivity below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hookMap.put("shouldUpRecreateTask", new ShouldUpRecreateTaskHook(context));
        } else {
            hookMap.put("targetTaskAffinityMatchesActivity", new TargetTaskAffinityMatchesActivityHook(context));
        }
        hookMap.put("setAppLockedVerifying", new SetAppLockedVerifyingHook(context));
        hookMap.put("updateConfiguration", new UpdateConfigurationHook(context));
        hookMap.put("updatePersistentConfiguration", new UpdatePersistentConfigurationHook(context));
        hookMap.put("handleApplicationCrash", new HandleApplicationCrashHook(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hookMap.put("addPackageDependency", new AddPackageDependencyHook(context));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hookMap.put("getPackageProcessState", new GetPackageProcessStateHook(context));
            hookMap.put("registerUidObserver", new RegisterUidObserverHook(context));
            hookMap.put("unregisterUidObserver", new UnregisterUidObserverHook(context));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The integer given to MethodHook.SdkVariantHook differs per method (0, 1, 2 here);
            // how each value is handled is decided inside MethodHook.
            hookMap.put("isBackgroundRestricted", new MethodHook.SdkVariantHook(context, 0));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hookMap.put("bindIsolatedService", new BindIsolatedServiceHook(context));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hookMap.put("registerReceiverWithFeature", new RegisterReceiverWithFeatureHook(context));
            hookMap.put("broadcastIntentWithFeature", new BroadcastIntentWithFeatureHook(context));
            // The extra argument at position 2 shifts every later index by one compared with plain
            // getIntentSender: requestCode 5, intents 6, resolvedTypes 7, flags 8, options 9,
            // userId 10.
            hookMap.put("getIntentSenderWithFeature", new GetIntentSenderHook(context, 0, 1, 5, 6, 7, 8, 9, 10));
            hookMap.put("getHistoricalProcessExitReasons", new GetHistoricalProcessExitReasonsHook(context));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hookMap.put("getUidProcessCapabilities", new MethodHook.SdkVariantHook(context, 1));
            hookMap.put("crashApplicationWithType", new MethodHook.SdkVariantHook(context, 2));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // bindServiceInstance reuses the isolated-service hook, so it depends on the same
            // positions: type and connection after the Intent, flags at 5 and a String at 7.
            hookMap.put("bindServiceInstance", new BindIsolatedServiceHook(context));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hookMap.put("setTaskDescription", new SetTaskDescriptionHook(context));
        }
        // Registered on every level with the same shifted positions as getIntentSenderWithFeature.
        hookMap.put("getIntentSenderWithSourceToken", new GetIntentSenderHook(context, 0, 1, 5, 6, 7, 8, 9, 10));
    }

    /**
     * Detects a request to view or install an APK and, when it concerns an update of the running
     * plugin, starts an internal upgrade activity in place of the installer. Returns true only on
     * that path; a null intent, another action or MIME type, a non-file URI, an unknown or
     * differently installed plugin, or any exception give false so the caller carries on with the
     * launch.
     */
    private static boolean handleApkInstall(Context context, Intent intent, int userId) {
        if (intent == null)
            return false;

        try {
            final String action = intent.getAction();
            final String type = intent.getType();

            // Both the action and the APK MIME type must match; the type comparison ignores case.
            if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_INSTALL_PACKAGE.equals(action))
                    && "application/vnd.android.package-archive".equalsIgnoreCase(type)) {
                final Uri uri = intent.getData();
                if (uri != null) {
                    final String scheme = uri.getScheme();
                    String apkPath = null;

                    // Only file URIs yield a path; a content URI leaves apkPath null and the
                    // method ends with false.
                    if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                        apkPath = uri.getPath();
                    }

                    if (!TextUtils.isEmpty(apkPath)) {
                        final String callingPkgName = DockerClient.getPackageName();
                        // The path is passed through NativeHookFactory.nativeReplacePath before it
                        // is put in the upgrade intent.
                        apkPath = NativeHookFactory.nativeReplacePath(apkPath);

                        if (!TextUtils.isEmpty(callingPkgName)) {
                            // The install type is read first but only used together with the
                            // installed check below; a plugin with install type 2 that is
                            // installed for this user takes the upgrade path.
                            final int state = PluginPackageManager.getInstance().getInstallType(callingPkgName, userId);
                            // 如果分身没有安装，则忽略
                            if (PluginPackageManager.getInstance().isPluginInstalled(callingPkgName, userId) && state == 2) {
                                try {
                                    Intent i = new Intent();
                                    i.setAction("com.dralerio.droidplugin.action.internal_apk_upgrade");
                                    i.putExtra("pkg_name", callingPkgName);
                                    i.putExtra("file_path", apkPath);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Started from the hook's context with FLAG_ACTIVITY_NEW_TASK,
                                    // as a launch from a non-activity context requires; a failure
                                    // here is logged and the request still counts as handled.
                                    context.startActivity(i);
                                } catch (Exception e) {
                                    Log.e(TAG, "" + e);
                                }
                                return true;
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }

        return false;
    }

    /**
     * Adds the running plugin's package name, the index 1 and a display label of the form
     * "Label（suffix）" to a stub intent, with the suffix from R.string.app_title. For a plugin
     * labelled "Notes" and a suffix "Clone" the label extra becomes "Notes（Clone）". A lookup
     * failure leaves the label out, while extras written before the failure stay on the intent.
     */
    private static void putTargetLabel(Context context, Intent intent) {
        try {
            PackageManager pm = context.getPackageManager();
            intent.putExtra("com.qihoo.msdocker.target.index", 1);
            ApplicationInfo appInfo = pm.getApplicationInfo(DockerClient.getPackageName(), 0);
            intent.putExtra("com.qihoo.msdocker.target.pkgname", DockerClient.getPackageName());
            CharSequence appLabel = pm.getApplicationLabel(appInfo);
            pm.getApplicationIcon(DockerClient.getPackageName());
            String suffix = context.getResources().getString(R.string.app_title);
            if (appLabel != null) {
                intent.putExtra("com.qihoo.msdocker.target.label", appLabel.toString() + "（" + suffix + "）");
            }
        } catch (Exception ignored) {
            // the label is optional
        }
    }

    /**
     * Replaces the first Intent argument by a stub service intent when it targets a plugin service.
     */
    @NonNull
    private static ServiceResult resolveServiceIntent(Object[] args, Context context) throws DeadObjectException {
        // Outcomes: ServiceResult(false, null) for components in the host package and for the
        // fixed component check below; (true, null) for whitelisted, external or unresolved
        // services; (false, info) after args[intentIndex] has been replaced by a stub intent. Any
        // failure, checked or not, leaves through rethrowUnchecked, so callers that catch only
        // DeadObjectException see every other error propagate.
        try {
            int intentIndex = findIntentArgIndex(args);
            // Without an Intent argument, or with fewer than two arguments, the call cannot be
            // routed; the message records the index and length, e.g. "RFS:-1,1" for a single
            // argument that is not an Intent.
            if (args == null || args.length <= 1 || intentIndex < 0) {
                throw new Exception("RFS:" + intentIndex + "," + (args != null ? args.length : -1));
            }
            Intent oldIntent = (Intent) args[intentIndex];
            ComponentName comp = oldIntent.getComponent();
            // A component in the host's own package is left to the system untouched and reported
            // as not handled, so callers send it on as is.
            if ((comp != null)
                    && PluginApplication.getAppContext().getPackageName().equals(comp.getPackageName())) {
                Log.d(TAG, "intent=%s is Magic Service ,so return null!", oldIntent.toString());
                return new ServiceResult(false, null);
            }

            if ((comp != null)
                    && ComponentUtils.decode("").equals(comp.getPackageName())
                    && ComponentUtils.decode("").equals(comp.getClassName())) {
                Log.d(TAG, "intent=%s is com Service ,so return null!", oldIntent.toString());
                return new ServiceResult(false, null);
            }

            // The two package whitelists are passed to the system untouched unless the engine is
            // in mode 1 with the multiple-device feature enabled for this user; in that case those
            // packages go through normal plugin resolution like any other.
            if (PluginPackageManager.getInstance().getMode() != 1
                    || !MultipleDeviceChecker.isEnabledFor(DockerClient.getMyUserId())) {
                if (PackageWhitelists.GOOGLE_PLAY_PACKAGES.contains(oldIntent.getPackage())
                        || PackageWhitelists.GOOGLE_PACKAGES.contains(oldIntent.getPackage())) {
                    return new ServiceResult(true, null);
                }
                if (comp != null && (PackageWhitelists.GOOGLE_PLAY_PACKAGES.contains(comp.getPackageName())
                        || PackageWhitelists.GOOGLE_PACKAGES.contains(comp.getPackageName()))) {
                    return new ServiceResult(true, null);
                }
            }

            // An explicit package that is neither a plugin nor the host, paired with a component
            // that is also outside the plugins, names a real external app and is left alone. When
            // the component is null this shortcut does not apply and resolution below decides.
            String intentPkgName = oldIntent.getPackage();
            if (intentPkgName != null && !isPluginPackage(intentPkgName)
                    && !intentPkgName.equals(context.getPackageName())) {
                String compPkgName = (comp != null ? comp.getPackageName() : null);
                if (compPkgName != null && !isPluginPackage(compPkgName)) {
                    return new ServiceResult(true, null);
                }
            }
            // Resolved against the engine's package data for the current user, with the caller's
            // uid taken from PluginContextHolder.
            ServiceInfo serviceInfo = queryServiceInfo(PluginContextHolder.getCallingUid(), oldIntent);

            Log.i(TAG, "intent=%s", oldIntent.toString());
            if (serviceInfo != null && isPluginPackage(serviceInfo.packageName)) {
                Log.d(TAG, "replaceFirstServiceIntentOfArgs ser:" + serviceInfo.toString());
                // The stub service is chosen per target and user; a null stub is turned into an
                // exception and rethrown through the catch below.
                final ServiceInfo stubInfo = PluginPackageManager.getInstance().selectStubService(serviceInfo, DockerClient.getMyUserId());
                if (stubInfo == null) {
                    throw new Exception("RFS:proxy return null!");
                }
                // The stub intent names the stub class, uses the plugin service's class name as
                // its action, and carries a copy of the original intent, the plugin ServiceInfo
                // and the plugin's virtual uid as extras; copying means later edits to the
                // caller's intent do not reach the stored one.
                Intent newIntent = new Intent();
                newIntent.setClassName(stubInfo.packageName, stubInfo.name);
                newIntent.setAction(serviceInfo.name);
                newIntent.putExtra("com.dralerio.droidplugin.OldIntent", new Intent(oldIntent));
                newIntent.putExtra("target_info", serviceInfo);
                newIntent.putExtra("target_vuid", PluginPackageManager.getInstance().getVirtualUid(serviceInfo.packageName, -1, DockerClient.getMyUserId()));
                args[intentIndex] = newIntent;
                Log.d(TAG, "replaceFirstServiceIntentOfArgs proxy info:" + stubInfo.toString());
                return new ServiceResult(false, serviceInfo);
            }
            Log.i(TAG, "RFS:return " + (serviceInfo != null) + "," + oldIntent);
            // Unresolved or non-plugin services end here as handled; StartServiceHook answers such
            // calls with null without going further.
            return new ServiceResult(true, null);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Find the index of an Intent object in the given array of arguments.
     *
     * @return the index, or -1 if no Intent is found
     */
    private static int findIntentArgIndex(Object[] args) {
        if (args != null && args.length > 0) {
            int i = 0;
            for (Object obj : args) {
                if (obj != null && obj instanceof Intent) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    /**
     * Asks the engine for a stub activity that can host targetInfo for this launch. For activities
     * with FLAG_MULTIPROCESS the target's processName is overwritten in place with the current
     * process name, so the caller's ActivityInfo object changes as well. Returns null when
     * originIntent is null, no stub is found or the engine throws.
     */
    private static ActivityInfo resolveTargetActivity(ActivityInfo targetInfo, Intent originIntent, IBinder resultTo, int requestCode) {
        if (originIntent != null) {
            try {
                if ((targetInfo.flags & ActivityInfo.FLAG_MULTIPROCESS) != 0) {
                    final String processName = DockerClient.getProcessName();
                    if (!TextUtils.isEmpty(processName)) {
                        targetInfo.processName = processName;
                    }
                }
                ActivityInfo activityInfo = PluginPackageManager.getInstance().selectStubActivity(targetInfo, originIntent, resultTo, requestCode, DockerClient.getMyUserId());
                if (activityInfo != null) {
                    return activityInfo;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * These lookups all pass flags 0 and the current user id from DockerClient, so they only see
     * what the engine knows for that user.
     */
    private static ActivityInfo queryActivityInfo(int callingUid, Intent intent) {
        return PluginPackageManager.getInstance().resolveActivityInfo(callingUid, intent, 0, DockerClient.getMyUserId());
    }

    private static ServiceInfo queryServiceInfo(int callingUid, Intent intent) {
        return PluginPackageManager.getInstance().resolveServiceInfo(callingUid, intent, 0, DockerClient.getMyUserId());
    }

    /**
     * Main test the hooks use to decide whether a package argument has to be rewritten to the host
     * or routed through the engine: the engine must have the package installed for the current
     * user.
     */
    private static boolean isPluginPackage(String pkg) {
        return PluginPackageManager.getInstance().isPluginInstalled(pkg, DockerClient.getMyUserId());
    }

    private static ApplicationInfo queryApplicationInfo(String pkg) {
        return PluginPackageManager.getInstance().getApplicationInfo(pkg, 0, DockerClient.getMyUserId());
    }

    /**
     * Clears a plugin's data through the engine, handing over the observer (or null) unchanged,
     * and returns true in every case; ClearApplicationUserDataHook uses that value as the call's
     * answer.
     */
    private static boolean updateAppFlag(String packageName, Object appObserver) {
        if (appObserver == null) {
            PluginPackageManager.getInstance().clearApplicationUserData(packageName, null, DockerClient.getMyUserId());
        } else {
            PluginPackageManager.getInstance().clearApplicationUserData(packageName, appObserver, DockerClient.getMyUserId());
        }
        return true;
    }

    /**
     * True when ActivityIntentHook reports the intent as blocked, except for intents addressed to
     * the one package named here, which are never skipped.
     */
    private static boolean shouldSkipIntent(Intent intent) {
        return !"org.ifaa.aidl.manager".equals(intent.getPackage()) && ActivityIntentHook.isBlockedIntent(intent);
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * Throws any Throwable without wrapping it: the unchecked cast to the type variable lets a
     * checked exception leave a method that does not declare it. The RuntimeException return type
     * only lets callers write "throw rethrowUnchecked(t)" so the branch visibly ends; the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Makes exit-reason queries ask about the host and then hides every returned record from the
     * caller.
     */
    private class GetHistoricalProcessExitReasonsHook extends MethodHook {
        private GetHistoricalProcessExitReasonsHook(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // args[0] is the queried package; it is swapped for the host package only when it is
            // non-null and at least one more argument follows.
            if (args != null && args.length > 1 && args[0] != null) {
                args[0] = context.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) {
            // The result is recognised by class name because ParceledListSlice is not public API;
            // its backing list is read by reflection and cleared in place after each entry is
            // logged, so the caller receives an empty list.
            if (result != null && result.getClass().getName().equals("android.content.pm.ParceledListSlice")) {
                try {
                    List list = ParceledListReflection.getList.invoke(result);
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            Log.e(TAG, "getHistoricalProcessExitReasons " + list.get(i));
                        }
                        list.clear();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "" + e);
                }
            }
        }
    }

    /**
     * Result of resolveServiceIntent. handled=true means the call is not treated as a plugin
     * service (StartServiceHook then answers null); serviceInfo is non-null only when the Intent
     * argument was replaced by a stub intent, and then names the real plugin service.
     */
    private static class ServiceResult {
        final boolean handled;
        @Nullable
        final ServiceInfo serviceInfo;

        ServiceResult(boolean handled, @Nullable ServiceInfo serviceInfo) {
            this.handled = handled;
            this.serviceInfo = serviceInfo;
        }
    }

    /**
     * Replaces the TaskDescription in argument 1 so the recents entry shows either the host's
     * identity or the running plugin's.
     */
    private static class SetTaskDescriptionHook extends MethodHook {
        private SetTaskDescriptionHook(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            if (args != null && args.length >= 2 && args[1] != null && args[1] instanceof ActivityManager.TaskDescription) {
                // With MSDocker.isHideAppInfoInTaskDescription set the description is built from
                // the host's package info, otherwise from the plugin's package info as the engine
                // reports it; a null description from TaskDescriptionUtils leaves the caller's
                // value in place.
                if (MSDocker.isHideAppInfoInTaskDescription) {
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        ActivityManager.TaskDescription description = TaskDescriptionUtils.build(context, packageInfo);
                        if (description != null) {
                            args[1] = description;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "" + e);
                    }
                } else {
                    PackageInfo packageInfo = MSDocker.pluginManager()
                            .getPackageInfo(DockerClient.getPackageName(), 0, DockerClient.getMyUserId());
                    if (packageInfo != null) {
                        ActivityManager.TaskDescription description = TaskDescriptionUtils.build(context, packageInfo);
                        if (description != null) {
                            args[1] = description;
                        }
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private class UpdatePersistentConfigurationHook extends MethodHook {
        private UpdatePersistentConfigurationHook(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            // Configuration changes requested from this process are dropped: the result is null
            // and the hook returns true.
            hookResult.setResult(null);
            return true;
        }
    }

    private class UpdateConfigurationHook extends MethodHook {
        private UpdateConfigurationHook(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            // Same as the persistent variant: the request is answered with null and returns true.
            hookResult.setResult(null);
            return true;
        }
    }

    private class SetAppLockedVerifyingHook extends MethodHook {
        private SetAppLockedVerifyingHook(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // The first String argument, searched from position 0, is replaced by the host
            // package; if there is none the arguments pass unchanged.
            int index = findArgIndex(args, String.class, 0);
            if (index >= 0) {
                args[index] = context.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private class GetPackageForIntentSenderHook extends MethodHook {
        public GetPackageForIntentSenderHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "getPackageForIntentSender");
            // Looks up the sender's binder in the engine's registry, which
            // GetIntentSenderHook.afterInvoke fills; a registered sender reports the creating
            // plugin package, an unknown one falls through to super.
            if (args != null && args.length > 0 && args[0] instanceof IInterface) {
                IBinder sender = ((IInterface) args[0]).asBinder();
                String packageName = PluginPackageManager.getInstance().getPackageForIntentSender(sender, DockerClient.getMyUserId());
                if (packageName != null) {
                    hookResult.setResult(packageName);
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    /** getInfoForIntentSender (API 31+, where PendingIntent asks for its creator): package and uid from the engine. */
    private class GetInfoForIntentSenderHook extends MethodHook {
        GetInfoForIntentSenderHook(Context context) {
            super(context);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) {
            // Runs after the system call and, for senders the engine knows, rebuilds the
            // PendingIntentInfo with the plugin package and virtual uid while keeping the system's
            // immutability flag and sender type; a null system result gives not-immutable and
            // INTENT_SENDER_UNKNOWN.
            if (args != null && args.length > 0 && args[0] instanceof IInterface) {
                IBinder sender = ((IInterface) args[0]).asBinder();
                String packageName = PluginPackageManager.getInstance().getPackageForIntentSender(sender, DockerClient.getMyUserId());
                if (packageName != null) {
                    ActivityManager.PendingIntentInfo info = (ActivityManager.PendingIntentInfo) result;
                    int vuid = PluginPackageManager.getInstance().getUidForIntentSender(sender, DockerClient.getMyUserId());
                    hookResult.setResult(new ActivityManager.PendingIntentInfo(packageName, vuid, info != null && info.isImmutable(),
                            info != null ? info.getIntentSenderType() : ActivityManager.INTENT_SENDER_UNKNOWN));
                }
            }
        }
    }

    private class GetCurrentUserHook extends MethodHook {
        GetCurrentUserHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            // Returns true without a result; afterInvoke below supplies the answer.
            Log.i(TAG, "getCurrentUser");
            return true;
        }

        @Override
        public void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) {
            // The answer is a fixed UserInfo with id 0 and name "admin", whatever the system
            // returned.
            hookResult.setResult(new UserInfo(0, "admin", 2));
        }
    }

    private class GetUidForIntentSenderHook extends MethodHook {
        GetUidForIntentSenderHook(Context context) {
            super(context);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) {
            // Whenever argument 0 is an IInterface the answer is the engine's virtual uid for that
            // sender, whether or not the engine registered it; other argument shapes keep the
            // system value.
            if (args != null && args.length > 0 && args[0] instanceof IInterface) {
                IBinder sender = ((IInterface) args[0]).asBinder();
                int vuid = PluginPackageManager.getInstance().getUidForIntentSender(sender, DockerClient.getMyUserId());
                Log.i(TAG, "getUidForIntentSender vuid:" + vuid);
                hookResult.setResult(vuid);
            }
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            // Returns true without a result; the uid is set in afterInvoke above.
            return true;
        }
    }

    /**
     * Shared by checkPermission, checkPermissionWithToken and checkPermissionForDevice; in all
     * three the permission name is argument 0.
     */
    private class CheckPermissionHook extends MethodHook {
        CheckPermissionHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // For a host targeting 23 or higher, a permission the running plugin itself declares
            // is granted directly with 0 and other permissions go to super. For a host targeting
            // below 23 the method returns true without a result and afterInvoke fills in the
            // answer.
            if (context.getApplicationInfo().targetSdkVersion >= 23) {
                PermissionInfo[] permissions = PluginPackageManager.getInstance()
                        .getPackageInfo(DockerClient.getPackageName(), PackageManager.GET_PERMISSIONS, DockerClient.getMyUserId()).permissions;
                if (permissions != null && args != null && args[0] != null && args[0] instanceof String) {
                    for (PermissionInfo info : permissions) {
                        if (TextUtils.equals((String) args[0], info.name)) {
                            hookResult.setResult(0);
                            return true;
                        }
                    }
                }
                return super.beforeInvoke(receiver, method, args, hookResult);
            }
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) {
            // Cross-user permissions are granted only if the running plugin requested them, or if
            // the engine has no package info for it. A plugin that lists INTERACT_ACROSS_USERS in
            // its manifest gets 0 for that permission; one that does not gets -1.
            String permission = (String) args[0];
            if (permission != null && (permission.equalsIgnoreCase("android.permission.INTERACT_ACROSS_USERS")
                    || permission.equalsIgnoreCase("android.permission.INTERACT_ACROSS_USERS_FULL"))) {
                PackageInfo info = PluginPackageManager.getInstance()
                        .getPackageInfo(PluginContextHolder.getPackageName(), 0, DockerClient.getMyUserId());
                // without package info the permission is granted, otherwise it must be requested
                boolean granted = info == null;
                if (info != null && info.requestedPermissions != null && info.requestedPermissions.length > 0) {
                    for (String requested : info.requestedPermissions) {
                        if (requested.equals(permission)) {
                            granted = true;
                            break;
                        }
                    }
                }
                if (granted) {
                    hookResult.setResult(0);
                } else {
                    hookResult.setResult(-1);
                }
            } else if (context.getApplicationInfo().targetSdkVersion < 23) {
                hookResult.setResult(0);
            }
        }
    }

    private class IsUserRunningHook extends MethodHook {
        public IsUserRunningHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            Log.i(TAG, "isUserRunning");
            // Every user is reported as running: the result is true and the hook returns true.
            hookResult.setResult(true);
            return true;
        }

        @Override
        public void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException,
                IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result, hookResult);
        }
    }

    private class ServiceDoneExecutingHook extends MethodHook {
        ServiceDoneExecutingHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // A PluginStub token in argument 0 returns true without a result; any other token goes
            // to super.
            if (args != null && args.length > 0 && args[0] instanceof PluginStub) {
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class NavigateUpToHook extends MethodHook {
        NavigateUpToHook(Context context) {
            super(context);
        }
    }

    private static class SetPackageAskScreenCompatHook extends DefaultHookHandler {
        SetPackageAskScreenCompatHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // Each of the four screen-compat hooks swaps a plugin package in args[0] for the host,
            // so the system reads or stores the setting under the host package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && args != null && args.length > 0 && args[0] != null && args[0] instanceof String
                    && isPluginPackage((String) args[0])) {
                args[0] = context.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class GetPackageAskScreenCompatHook extends DefaultHookHandler {
        GetPackageAskScreenCompatHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && args != null && args.length > 0 && args[0] != null && args[0] instanceof String
                    && isPluginPackage((String) args[0])) {
                args[0] = context.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class SetPackageScreenCompatModeHook extends ArgumentIndexHook {
        SetPackageScreenCompatModeHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && args != null && args.length > 0 && args[0] != null && args[0] instanceof String
                    && isPluginPackage((String) args[0])) {
                args[0] = context.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        /**
         * The order value 0 is the position this hook rewrites.
         */
        @Override
        protected int getHookOrder() {
            return 0;
        }
    }

    private static class GetPackageScreenCompatModeHook extends ArgumentIndexHook {
        GetPackageScreenCompatModeHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && args != null && args.length > 0 && args[0] != null && args[0] instanceof String
                    && isPluginPackage((String) args[0])) {
                args[0] = context.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected int getHookOrder() {
            return 0;
        }
    }

    private static class StartActivitiesHook extends ArgumentIndexHook {
        StartActivitiesHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "startActivities");
            // From JB_MR2 the layout is (caller, callingPackage, intents, resolvedTypes, resultTo,
            // ...): the calling package is forced to the host and resultTo is read from position
            // 4.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (args != null && args.length > 1 && args[1] instanceof String) {
                    if (args[1] == null) {
                        args[1] = context.getPackageName();
                    } else if (!TextUtils.equals((String) args[1], context.getPackageName())) {
                        args[1] = context.getPackageName();
                    }
                } else {
                    Log.w(TAG, "hook startActivities,replace callingPackage fail");
                }
                if (args != null && args.length > 2 && args[2] != null && args[2] instanceof Intent[]) {
                    Intent[] intents = (Intent[]) args[2];
                    IBinder resultTo = (IBinder) args[4];
                    for (int i = 0; i < intents.length; i++) {
                        // Each plugin intent is replaced by a stub intent: a copy of the original
                        // under OldIntent, the target info, the virtual uid, the label extras from
                        // putTargetLabel, the stub's launchMode OR-ed into the flags, and a type
                        // of "<filterHashCode>/<processName>", e.g. "81234567/com.example:remote".
                        // Intents outside the plugins are only normalised by IntentFixer.fix.
                        Intent intent = intents[i];
                        ActivityInfo activityInfo = queryActivityInfo(PluginContextHolder.getCallingUid(), intent);
                        if (activityInfo != null && isPluginPackage(activityInfo.packageName)) {
                            ActivityInfo stubInfo = PluginPackageManager.getInstance()
                                    .selectStubActivityForCaller(PluginContextHolder.getCallingUid(), intent, resultTo, -1,
                                            DockerClient.getMyUserId());
                            if (stubInfo != null) {
                                ComponentName componentName = new ComponentName(stubInfo.packageName, stubInfo.name);
                                Intent newIntent = new Intent();
                                newIntent.setComponent(componentName);
                                Intent oldIntent = new Intent(intent);
                                newIntent.putExtra("com.dralerio.droidplugin.OldIntent", oldIntent);
                                newIntent.putExtra("target_info", activityInfo);
                                newIntent.putExtra("target_vuid",
                                        PluginPackageManager.getInstance()
                                                .getVirtualUid(activityInfo.packageName, -1, DockerClient.getMyUserId()));
                                putTargetLabel(context, newIntent);
                                newIntent.addFlags(stubInfo.launchMode);
                                newIntent.setType(String.valueOf(oldIntent.filterHashCode()) + "/" + activityInfo.processName);
                                intents[i] = newIntent;
                            }
                        } else if (intent != null) {
                            IntentFixer.fix(intent);
                        }
                    }
                } else {
                    Log.w(TAG, "hook startActivities,replace intents fail");
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if (args != null && args.length > 1 && args[1] != null && args[1] instanceof Intent[]) {
                    Intent[] intents = (Intent[]) args[1];
                    for (int i = 0; i < intents.length; i++) {
                        Intent intent = intents[i];
                        ActivityInfo activityInfo = queryActivityInfo(PluginContextHolder.getCallingUid(), intent);
                        if (activityInfo != null && isPluginPackage(activityInfo.packageName)) {
                            IBinder resultTo = (IBinder) args[3];
                            ActivityInfo stubInfo = PluginPackageManager.getInstance()
                                    .selectStubActivityForCaller(PluginContextHolder.getCallingUid(), intent, resultTo, -1,
                                            DockerClient.getMyUserId());
                            if (stubInfo != null) {
                                ComponentName componentName = new ComponentName(stubInfo.packageName, stubInfo.name);
                                Intent newIntent = new Intent();
                                newIntent.setComponent(componentName);
                                newIntent.putExtra("com.dralerio.droidplugin.OldIntent", intent);
                                newIntent.putExtra("target_info", activityInfo);
                                newIntent.putExtra("target_vuid",
                                        PluginPackageManager.getInstance()
                                                .getVirtualUid(activityInfo.packageName, -1, DockerClient.getMyUserId()));
                                newIntent.addFlags(stubInfo.launchMode);
                                intents[i] = newIntent;
                            }
                        } else if (intent != null) {
                            IntentFixer.fix(intent);
                        }
                    }
                } else {
                    Log.w(TAG, "hook startActivities,replace intents fail");
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected int getHookOrder() {
            // Returns 1 from JB_MR1, -1 before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return 1;
            }
            return -1;
        }
    }

    private static class CheckGrantUriPermissionHook extends ArgumentIndexHook {
        CheckGrantUriPermissionHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // args[1] is the package to check; a plugin name becomes the host's. The order value 1
            // matches that position.
            if (args != null && args.length > 1 && args[1] != null && args[1] instanceof String && isPluginPackage((String) args[1])) {
                args[1] = context.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected int getHookOrder() {
            return 1;
        }
    }

    private static class GrantUriPermissionFromOwnerHook extends ArgumentIndexHook {
        GrantUriPermissionFromOwnerHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // args[2] is the package that receives the grant; a plugin name becomes the host's.
            // The order value 2 matches.
            if (args != null && args.length > 2 && args[2] != null && args[2] instanceof String && isPluginPackage((String) args[2])) {
                args[2] = context.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected int getHookOrder() {
            return 2;
        }
    }

    private static class CrashApplicationHook extends ArgumentIndexHook {
        CrashApplicationHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // args[2] is the package of the app to crash; a plugin name becomes the host's so the
            // request applies to the host.
            if (args != null && args.length > 2 && args[2] != null && args[2] instanceof String && isPluginPackage((String) args[2])) {
                args[2] = context.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected int getHookOrder() {
            return 2;
        }
    }

    private static class GetMyMemoryStateHook extends MethodHook {
        GetMyMemoryStateHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "getMyMemoryState");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class GetRunningExternalApplicationsHook extends MethodHook {
        GetRunningExternalApplicationsHook(Context context) {
            super(context);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) {
            // Entries for plugin packages are swapped for the engine's ApplicationInfo of that
            // plugin, found again with indexOf on the same object; if the engine has none the
            // system entry stays. The list is changed in place and set as the result, including
            // when it is empty or not a List.
            if (result != null && result instanceof List) {
                List list = (List) result;
                if (list.size() > 0) {
                    List<ApplicationInfo> pluginApps = new ArrayList<>(2);
                    for (Object item : list) {
                        if (item instanceof ApplicationInfo) {
                            ApplicationInfo info = (ApplicationInfo) item;
                            if (isPluginPackage(info.packageName)) {
                                pluginApps.add(info);
                            }
                        }
                    }
                    if (pluginApps.size() > 0) {
                        for (ApplicationInfo info : pluginApps) {
                            int index = list.indexOf(info);
                            if (index >= 0) {
                                ApplicationInfo pluginInfo = queryApplicationInfo(info.packageName);
                                if (pluginInfo != null) {
                                    list.set(index, pluginInfo);
                                }
                            }
                        }
                    }
                }
            }
            hookResult.setResult(result);
        }
    }

    private static class GetRunningAppProcessesHook extends MethodHook {
        public GetRunningAppProcessesHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            // Returns true without a result; afterInvoke replaces the answer with the engine's
            // list.
            Log.i(TAG, "method.name:" + method.getName());
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) {
            // The answer is the engine's process list for the running plugin package, each entry's
            // uid reset from the plugin's app properties using its pkgList; a null list from the
            // engine is passed on as null.
            List<ActivityManager.RunningAppProcessInfo> list = PluginPackageManager.getInstance()
                    .getRunningAppProcesses(DockerClient.getPackageName(), DockerClient.getMyUserId());
            if (list != null) {
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    info.uid = DockerClient.getAppProperty(DockerClient.getMyUserId()).getUid(info.pkgList);
                }
            }
            hookResult.setResult(list);
        }
    }

    private static class ForceStopPackageHook extends MethodHook {
        public ForceStopPackageHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // A plugin package is stopped through the engine and the call returns true with no
            // result; other packages go to super.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (isPluginPackage(packageName)) {
                    PluginPackageManager.getInstance().forceStopPackage(packageName, DockerClient.getMyUserId());
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class KillBackgroundProcessesHook extends MethodHook {
        public KillBackgroundProcessesHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // A plugin package has its background processes killed through the engine and the call
            // returns true with no result; other packages go to super.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (isPluginPackage(packageName)) {
                    PluginPackageManager.getInstance().killBackgroundProcesses(packageName, DockerClient.getMyUserId());
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class GetPersistedUriPermissionsHook extends ArgumentIndexHook {
        public GetPersistedUriPermissionsHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // args[0] names the package whose persisted grants are listed; a plugin name becomes
            // the host's. The order value 0 matches.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String && isPluginPackage((String) args[0])) {
                args[0] = context.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected int getHookOrder() {
            return 0;
        }
    }

    private static class GrantUriPermissionHook extends ArgumentIndexHook {
        public GrantUriPermissionHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            // Every grantUriPermission from this process is answered with null and returns true,
            // whatever the target.
            hookResult.setResult(null);
            return true;
        }

        @Override
        protected int getHookOrder() {
            return 1;
        }
    }

    private static class HandleIncomingUserHook extends ArgumentIndexHook {
        public HandleIncomingUserHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "handleIncomingUser");
            // From JB_MR1, position 6 holds a package name; a plugin name becomes the host's. The
            // order value 6 matches that position.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && args != null && args.length > 6 && args[6] != null && args[6] instanceof String
                    && isPluginPackage((String) args[6])) {
                args[6] = context.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected int getHookOrder() {
            return 6;
        }
    }

    private static class ClearApplicationUserDataHook extends ArgumentIndexHook {
        public ClearApplicationUserDataHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // A plugin package is cleared through the engine and answered with true; for (pkg,
            // false, observer, user) argument 1 is a Boolean, so the observer is read from 2,
            // while for (pkg, observer, user) it is read from 1. Other packages go to super.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (isPluginPackage(packageName)) {
                    // where argument 1 is keepState (newer platforms), the observer follows it
                    hookResult.setResult(updateAppFlag(packageName, args.length > 1 ? args[args[1] instanceof Boolean ? 2 : 1] : null));
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected int getHookOrder() {
            return 0;
        }
    }

    /**
     * Redirects PendingIntent creation to the host: the plugin intent is wrapped in a host-owned
     * intent, flags are adjusted, and the returned sender is registered with the engine so later
     * getPackageForIntentSender, getInfoForIntentSender and getUidForIntentSender calls can map it
     * back. The eight index fields hold each argument's position for the method variant this
     * instance was registered for.
     */
    private static class GetIntentSenderHook extends ArgumentIndexHook {
        private int typeIndex;
        private int packageNameIndex;
        private int requestCodeIndex;
        private int intentsIndex;
        private int resolvedTypesIndex;
        private int flagsIndex;
        private int optionsIndex;
        private int userIdIndex;

        GetIntentSenderHook(Context context, int typeIndex, int packageNameIndex, int requestCodeIndex, int intentsIndex,
                            int resolvedTypesIndex, int flagsIndex, int optionsIndex, int userIdIndex) {
            super(context);
            this.typeIndex = typeIndex;
            this.packageNameIndex = packageNameIndex;
            this.requestCodeIndex = requestCodeIndex;
            this.intentsIndex = intentsIndex;
            this.resolvedTypesIndex = resolvedTypesIndex;
            this.flagsIndex = flagsIndex;
            this.optionsIndex = optionsIndex;
            this.userIdIndex = userIdIndex;
        }

        /**
         * Derives a request code from the wrapped intent, the type, the caller's code and the
         * user. With a null intent, type 1, requestCode 5 and user 0: (23*37+1)*37+5+0 = 852*37+5
         * = 31529. With an intent the seed is 851 plus its filterHashCode; overflow wraps in int
         * arithmetic.
         */
        private int computeRequestCode(int requestCode, int type, Intent intent) {
            return ((intent != null ? 851 + intent.filterHashCode() : 23) * 37 + type) * 37 + requestCode
                    + DockerClient.getMyUserId();
        }

        /**
         * Uses only the last intent of the array, the same intent rewriteIntentSenderArgs wraps; a
         * null or empty array takes the null-intent formula.
         */
        private int computeRequestCodeForIntents(int requestCode, int type, Intent[] intents) {
            if (intents != null && intents.length > 0) {
                return computeRequestCode(requestCode, type, intents[intents.length - 1]);
            }
            return computeRequestCode(requestCode, type, null);
        }

        /**
         * Used for activity senders: checks the argument shapes, wraps the last intent in a bridge
         * intent aimed at a host bridge component, and rewrites intents, resolvedTypes and
         * requestCode in args. Returns false on every path, so callers can only rely on its
         * changes to args.
         */
        protected final boolean rewriteIntentSenderArgs(Object[] args) {
            if (args != null && args.length > 7 && args[typeIndex] instanceof Integer && args[packageNameIndex] instanceof String
                    && args[intentsIndex] instanceof Intent[]) {
                if ((args[resolvedTypesIndex] == null || args[resolvedTypesIndex] instanceof String[]) && args[flagsIndex] instanceof Integer) {
                    int type = (Integer) args[typeIndex];
                    Intent[] intents = (Intent[]) args[intentsIndex];
                    String[] resolvedTypes = (String[]) args[resolvedTypesIndex];
                    int flags = (Integer) args[flagsIndex];
                    String packageName = (String) args[packageNameIndex];
                    int requestCode = (Integer) args[requestCodeIndex];
                    // The package argument is set to the host before anything else, so even the
                    // early exit below leaves the host package in place.
                    args[packageNameIndex] = context.getPackageName();
                    PackageInfo hostInfo = null;
                    if (intents.length > 0) {
                        Intent intent = intents[intents.length - 1];
                        // An intent with no content at all (see isEmptyIntent) stops the rewrite,
                        // leaving intents, types and request code untouched.
                        if (intent != null && isEmptyIntent(intent)) {
                            return false;
                        }
                        // The resolved type of the last intent is folded into it because
                        // resolvedTypes is replaced by {null} further down and would otherwise be
                        // lost.
                        if (resolvedTypes != null && resolvedTypes.length >= intents.length) {
                            intent.setDataAndType(intent.getData(), resolvedTypes[intents.length - 1]);
                        }
                        Bundle options;
                        // Options are only read when the array is long enough to hold them;
                        // shorter layouts pass null.
                        if (args.length >= 9) {
                            options = (Bundle) args[optionsIndex];
                        } else {
                            options = null;
                        }
                        Intent bridgeIntent = createBridgeIntent(type, intent, packageName, flags, requestCode, options);
                        // Extras naming the real target depend on the type: activity senders use
                        // the running plugin's own vuid and package; service senders resolve the
                        // service and use its plugin's vuid; other types resolve the intent as an
                        // activity, and if that fails but the creating package is a plugin, use
                        // vuid -1 with that package. No extras are added when none of these match.
                        if (type == ActivityManager.INTENT_SENDER_ACTIVITY) {
                            putBridgeExtras(bridgeIntent, DockerClient.getVirtualUid(), DockerClient.getPackageName(), intent, flags,
                                    requestCode, options, type);
                        } else if (type == ActivityManager.INTENT_SENDER_SERVICE) {
                            ServiceInfo serviceInfo = queryServiceInfo(PluginContextHolder.getCallingUid(), intent);
                            if (serviceInfo != null && isPluginPackage(serviceInfo.packageName)) {
                                putBridgeExtras(bridgeIntent,
                                        PluginPackageManager.getInstance()
                                                .getVirtualUid(serviceInfo.applicationInfo.packageName, -1, DockerClient.getMyUserId()),
                                        serviceInfo.packageName, intent, flags, requestCode, options, type);
                            }
                        } else {
                            ActivityInfo activityInfo = queryActivityInfo(PluginContextHolder.getCallingUid(), intent);
                            if (activityInfo != null && isPluginPackage(activityInfo.packageName)) {
                                putBridgeExtras(bridgeIntent,
                                        PluginPackageManager.getInstance()
                                                .getVirtualUid(activityInfo.applicationInfo.packageName, -1, DockerClient.getMyUserId()),
                                        activityInfo.packageName, intent, flags, requestCode, options, type);
                            } else if (activityInfo == null && isPluginPackage(packageName)) {
                                putBridgeExtras(bridgeIntent, -1, packageName, intent, flags, requestCode, options, type);
                            }
                        }
                        // The caller's intents collapse into a single bridge intent, so only the
                        // last intent of a multi-intent sender survives.
                        args[intentsIndex] = new Intent[]{bridgeIntent};
                        args[resolvedTypesIndex] = new String[]{null};
                        // The request code is computed from the original, unwrapped intent rather
                        // than the bridge intent.
                        args[requestCodeIndex] = computeRequestCodeForIntents(requestCode, type, new Intent[]{intent});
                    }
                    // When the sender is created for USER_CURRENT or USER_ALL and the host is not
                    // a system app, the user argument is narrowed to 0; if the host's package info
                    // cannot be read, the argument is left as is.
                    if (args.length > 9) {
                        if (args[userIdIndex] != null
                                && ((Integer) args[userIdIndex] == UserHandle.USER_CURRENT || (Integer) args[userIdIndex] == UserHandle.USER_ALL)) {
                            try {
                                hostInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            if (hostInfo != null && !DeviceAppUtils.isSystemApp(hostInfo)) {
                                args[userIdIndex] = 0;
                            }
                        }
                    }
                }
            }
            return false;
        }

        /**
         * True only if every field checked is unset; the selector and clip data are included only
         * on levels that have them.
         */
        private boolean isEmptyIntent(Intent intent) {
            boolean empty;
            if (intent.getAction() == null && intent.getCategories() == null && intent.getData() == null
                    && intent.getType() == null && intent.getFlags() == 0 && intent.getPackage() == null
                    && intent.getComponent() == null && intent.getExtras() == null && intent.getScheme() == null
                    && intent.getSourceBounds() == null) {
                empty = true;
            } else {
                empty = false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                empty = empty && intent.getSelector() == null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                empty = empty && intent.getClipData() == null;
            }
            return empty;
        }

        /**
         * Writes the real target into the bridge intent: virtual uid, target package, the original
         * intent, the sender flags, request code, options, type and the engine user id. Nothing is
         * written when the intent is null or its component passes
         * ActivityIntentHook.isBridgeComponent.
         */
        private void putBridgeExtras(Intent intent, int vuid, String packageName, Intent oldIntent, int flags, int requestCode,
                                     Bundle options, int type) {
            if (intent == null) {
                return;
            }
            ComponentName component = intent.getComponent();
            if (ActivityIntentHook.isBridgeComponent(PluginApplication.getAppContext(), component)) {
                return;
            }
            intent.putExtra("target_vuid", vuid);
            intent.putExtra("com.dralerio.droidplugin.target.pkgname", packageName);
            intent.putExtra("com.dralerio.droidplugin.OldIntent", oldIntent);
            intent.putExtra("com.dopen.bridge.pending.get.flags", flags);
            intent.putExtra("com.dopen.bridge.pending.get.requestcode", requestCode);
            intent.putExtra("com.dopen.bridge.pending.get.options", options);
            intent.putExtra("com.dopen.bridge.pending.get.type", type);
            intent.putExtra("USER_ID", DockerClient.getMyUserId());
        }

        /**
         * Calls the real method directly with the current args and turns the returned sender
         * interface into a PendingIntent by writing its binder into a Parcel and reading it back
         * through PendingIntent.CREATOR. Reflection failures and a null system result both give
         * null, and the Parcel is recycled after a successful read.
         */
        private PendingIntent invokeForPendingIntent(Object receiver, Method method, Object[] args) {
            Object result = null;
            try {
                result = method.invoke(receiver, args);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // no existing sender
            }
            if (result != null) {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeStrongBinder(((IInterface) result).asBinder());
                    parcel.setDataPosition(0);
                    result = PendingIntent.CREATOR.createFromParcel(parcel);
                } finally {
                    parcel.recycle();
                }
            }
            return (PendingIntent) result;
        }

        /**
         * AlarmManager.cancel removes any alarm that would fire the given PendingIntent; a missing
         * alarm service is ignored.
         */
        private void cancelAlarm(Context context, PendingIntent intent) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(intent);
            }
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG,
                    "getIntentSender type:" + args[typeIndex] + " packageName:" + args[packageNameIndex] + " token:" + args[2]
                            + " resultWho:" + args[3] + " requestCode:" + args[requestCodeIndex] + " intents[]:" + args[intentsIndex]);
            // Shape checks: type and flags must be Integers, the package a String, intents an
            // Intent[] and resolvedTypes null or String[]; anything else goes to super unchanged.
            if (args != null && args.length > 7 && args[typeIndex] instanceof Integer && args[packageNameIndex] instanceof String
                    && args[intentsIndex] instanceof Intent[]) {
                if (args[resolvedTypesIndex] == null || args[resolvedTypesIndex] instanceof String[]) {
                    if (args[flagsIndex] instanceof Integer) {
                        Intent[] intents = (Intent[]) args[intentsIndex];
                        String[] resolvedTypes = (String[]) args[resolvedTypesIndex];
                        int flags = (Integer) args[flagsIndex];
                        int type = (Integer) args[typeIndex];
                        String packageName = (String) args[packageNameIndex];
                        // Every sender is created under the host package; the original creating
                        // package is kept in SenderInfo in the hook result's extra slot for
                        // afterInvoke.
                        args[packageNameIndex] = context.getPackageName();
                        hookResult.setExtra(new SenderInfo(type, packageName));
                        // Activity senders take the bridge route in rewriteIntentSenderArgs and
                        // skip the flag handling below.
                        if (type == ActivityManager.INTENT_SENDER_ACTIVITY) {
                            rewriteIntentSenderArgs(args);
                            return super.beforeInvoke(receiver, method, args, hookResult);
                        }
                        if (intents.length > 0) {
                            Intent intent = intents[intents.length - 1];
                            if (resolvedTypes != null && resolvedTypes.length >= intents.length) {
                                intent.setDataAndType(intent.getData(), resolvedTypes[intents.length - 1]);
                            }
                            // FILL_IN_COMPONENT, FILL_IN_PACKAGE and FILL_IN_SELECTOR are dropped
                            // so a later fill-in intent cannot overwrite those fields of the
                            // wrapper.
                            int newFlags = flags & ~(Intent.FILL_IN_COMPONENT | Intent.FILL_IN_PACKAGE | Intent.FILL_IN_SELECTOR);
                            // Other sender types get a single wrapper from
                            // DockerIntents.wrapForLaunch, and the resolved type is cleared since
                            // it was folded into the intent above.
                            args[intentsIndex] = new Intent[]{DockerIntents.wrapForLaunch(context, type, intent, packageName)};
                            args[resolvedTypesIndex] = new String[]{null};
                            // FLAG_UPDATE_CURRENT becomes FLAG_CANCEL_CURRENT, with FLAG_NO_CREATE
                            // also dropped: flags UPDATE_CURRENT|ONE_SHOT go out as
                            // CANCEL_CURRENT|ONE_SHOT, so an existing wrapper sender is replaced
                            // rather than updated.
                            if ((PendingIntent.FLAG_UPDATE_CURRENT & newFlags) != 0) {
                                newFlags = newFlags & ~(PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT) | PendingIntent.FLAG_CANCEL_CURRENT;
                            }
                            // 先前启动了一个用于启动分身插件的PendingIntent(如：启动分身插件的Alarm)
                            // 则取消启动分身插件的PendingIntent即可
                            if ((newFlags & PendingIntent.FLAG_CANCEL_CURRENT) != 0 && "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // On one manufacturer from L on, when CANCEL_CURRENT is set, the
                                // existing sender is first fetched through a direct call with
                                // FLAG_NO_CREATE and its alarms cancelled; the flags are then set
                                // back to newFlags for the real call.
                                args[flagsIndex] = PendingIntent.FLAG_NO_CREATE;
                                PendingIntent existing = invokeForPendingIntent(receiver, method, args);
                                if (existing != null) {
                                    cancelAlarm(context, existing);
                                }
                            }
                            args[flagsIndex] = newFlags;
                        }
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        /**
         * Copies the routing fields of the plugin intent (cloneFilter keeps action, data, type,
         * package, component and categories, not extras) plus source bounds and clip data, then
         * points the copy at one of three host bridge components by type. Activity senders may
         * instead be routed across users by ActivityIntentHook when the shared-login option is on;
         * ACTIVITY_RESULT senders are not handled and yield null.
         */
        private Intent createBridgeIntent(int type, Intent intent, String packageName, int flags, int requestCode, Bundle options) {
            if (type == ActivityManager.INTENT_SENDER_ACTIVITY_RESULT) {
                Log.e(TAG, "INTENT_SENDER_ACTIVITY_RESULT Not Handler");
                return null;
            }
            Intent bridgeIntent = intent.cloneFilter();
            bridgeIntent.setSourceBounds(intent.getSourceBounds());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                bridgeIntent.setClipData(intent.getClipData());
            }
            String resolvedType = bridgeIntent.getType();
            if (resolvedType != null) {
                bridgeIntent.setDataAndType(bridgeIntent.getData(), resolvedType);
            }
            if (type == ActivityManager.INTENT_SENDER_ACTIVITY) {
                if (!MSDocker.isShareLoginPayAcrossUserEnabled
                        || !ActivityIntentHook.routeAcrossUser(PluginApplication.getAppContext(), bridgeIntent, intent,
                        requestCode, options)) {
                    bridgeIntent.setComponent(new ComponentName(context, PendingIntentActivityBridge.class));
                }
            } else if (type == ActivityManager.INTENT_SENDER_SERVICE) {
                bridgeIntent.setComponent(new ComponentName(context, PendingIntentServiceBridge.class));
            } else {
                bridgeIntent.setComponent(new ComponentName(context, PendingIntentReceiverBridge.class));
            }
            return bridgeIntent;
        }

        /**
         * Registers the returned sender's binder with the engine under the type and original
         * package stored in SenderInfo; this is the mapping the intent-sender query hooks above
         * read back. Nothing is registered when the call returned no sender or beforeInvoke stored
         * no SenderInfo.
         */
        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException,
                IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            SenderInfo senderInfo = (SenderInfo) hookResult.getExtra();
            if (result instanceof IInterface && senderInfo != null && senderInfo.packageName != null) {
                PluginPackageManager.getInstance().registerIntentSender(((IInterface) result).asBinder(), senderInfo.type,
                        senderInfo.packageName, DockerClient.getMyUserId());
            }
            super.afterInvoke(receiver, method, args, result, hookResult);
        }

        @Override
        protected int getHookOrder() {
            // The order value 1 is the package position in both layouts.
            return 1;
        }

        /**
         * Carries the sender type and the pre-rewrite package from beforeInvoke to afterInvoke
         * through HookResult's extra slot.
         */
        private static class SenderInfo {
            final int type;
            final String packageName;

            SenderInfo(int type, String packageName) {
                this.type = type;
                this.packageName = packageName;
            }
        }
    }

    private static class GetPackageForTokenHook extends MethodHook {
        GetPackageForTokenHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "getPackageForToken");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class GetActivityClassForTokenHook extends MethodHook {
        GetActivityClassForTokenHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "getActivityClassForToken");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class StartInstrumentationHook extends MethodHook {
        public StartInstrumentationHook(Context context) {
            super(context);
        }
    }

    private static class KillApplicationProcessHook extends MethodHook {
        public KillApplicationProcessHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // A plugin package is killed through the engine and the call returns true with no
            // result; other packages go to super.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (isPluginPackage(packageName)) {
                    PluginPackageManager.getInstance().killApplicationProcess(packageName, DockerClient.getMyUserId());
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class UnbindBackupAgentHook extends MethodHook {
        public UnbindBackupAgentHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "unbindBackupAgent");
            // A plugin ApplicationInfo in args[0] is replaced by the host's own ApplicationInfo
            // before the call goes on.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof ApplicationInfo
                    && isPluginPackage(((ApplicationInfo) args[0]).packageName)) {
                args[0] = context.getApplicationInfo();
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class BackupAgentCreatedHook extends ArgumentIndexHook {
        public BackupAgentCreatedHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "backupAgentCreated");
            // A plugin package in args[0] is replaced by the host package; the order value 0
            // matches that position.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String && isPluginPackage((String) args[0])) {
                args[0] = context.getPackageName();
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected int getHookOrder() {
            return 0;
        }
    }

    private static class BindBackupAgentHook extends MethodHook {
        public BindBackupAgentHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "bindBackupAgent");
            // As for unbindBackupAgent, a plugin ApplicationInfo in args[0] is replaced by the
            // host's.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof ApplicationInfo
                    && isPluginPackage(((ApplicationInfo) args[0]).packageName)) {
                args[0] = context.getApplicationInfo();
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class PeekServiceHook extends ArgumentIndexHook {
        public PeekServiceHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "peekService");
            if (args != null) {
                // The type argument is expected right after the Intent; if it is neither null nor
                // a String the layout is unknown and the call passes unchanged.
                int intentIndex = findArgIndex(args, Intent.class, 0);
                int typeIndex = intentIndex + 1;
                if (args.length > typeIndex && (args[typeIndex] == null || args[typeIndex] instanceof String)) {
                    Intent intent = (Intent) args[intentIndex];
                    // Blocked services are answered with null before any resolution happens.
                    if (AuthorityFilter.isBlockedService(intent)) {
                        hookResult.setResult(null);
                        return true;
                    }
                    ServiceResult serviceResult;
                    try {
                        serviceResult = resolveServiceIntent(args, context);
                    } catch (DeadObjectException e) {
                        hookResult.setResult(null);
                        return true;
                    }
                    // When the caller gave no component, the resolved plugin service's component
                    // is used for the isHealthService check; a match answers null.
                    ComponentName component = intent.getComponent();
                    if (isHealthService(serviceResult.serviceInfo != null && component == null
                            ? new ComponentName(serviceResult.serviceInfo.packageName, serviceResult.serviceInfo.name) : component,
                            intent)) {
                        hookResult.setResult(null);
                        return true;
                    }
                    // For plugin services the type is set to
                    // "<recordId>-<filterHashCode>-<userId>", e.g. "3-81234567-0";
                    // args[intentIndex] is the stub intent by now, while the hash comes from the
                    // caller's original intent.
                    if (serviceResult.serviceInfo != null) {
                        int recordId = PluginPackageManager.getInstance()
                                .getServiceRecordId(serviceResult.serviceInfo, serviceResult.serviceInfo.name, DockerClient.getMyUserId());
                        ((Intent) args[intentIndex])
                                .setType(String.valueOf(recordId) + "-" + intent.filterHashCode() + "-"
                                        + DockerClient.getMyUserId());
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        /**
         * Matches one hard-coded package and class pair; the intent parameter is not consulted.
         */
        private boolean isHealthService(ComponentName name, Intent intent) {
            return name != null && "com.sec.android.app.shealth".equals(name.getPackageName())
                    && "com.samsung.android.service.health.HealthService".equals(name.getClassName());
        }

        @Override
        protected int getHookOrder() {
            // Returns 2 from M, -1 before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return 2;
            }
            return -1;
        }
    }

    private static class UnbindFinishedHook extends MethodHook {
        public UnbindFinishedHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "unbindFinished");
            try {
                // Only the side effect is used: a plugin service intent among the arguments is
                // replaced by its stub intent before the system sees it; a DeadObjectException
                // answers 0.
                resolveServiceIntent(args, context);
            } catch (DeadObjectException e) {
                hookResult.setResult(0);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class PublishServiceHook extends MethodHook {
        public PublishServiceHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "publishService");
            try {
                // Same stub rewrite as unbindFinished; after it, a PluginStub token in args[0]
                // returns true without a result.
                resolveServiceIntent(args, context);
            } catch (DeadObjectException e) {
                hookResult.setResult(0);
                return true;
            }
            if (args != null && args.length > 0 && args[0] instanceof PluginStub) {
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class UnbindServiceHook extends MethodHook {
        public UnbindServiceHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "unbindService");
            // Reverses the wrapping done by the bind hooks: the registry hands back the
            // ServiceInfo in first and the original connection in second; the original goes to the
            // system and the engine is told the plugin service lost that binder. Connections the
            // registry does not know pass unchanged.
            if (args != null && args.length > 0 && args[0] instanceof IServiceConnection) {
                IServiceConnection connection = (IServiceConnection) args[0];
                Pair pair = ServiceConnectionRegistry.getInstance().unwrap(connection);
                if (pair != null) {
                    args[0] = pair.second;
                    PluginPackageManager.getInstance()
                            .onServiceUnbind((ServiceInfo) pair.first, ((IServiceConnection) args[0]).asBinder(),
                                    DockerClient.getMyUserId());
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class BindServiceHook extends ArgumentIndexHook {
        public BindServiceHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "bindService");
            if (args != null) {
                int intentIndex = findArgIndex(args, Intent.class, 0);
                // Layout assumed around the Intent: type at intentIndex+1 and connection at
                // intentIndex+2, e.g. with the Intent at 2 the connection is at 4.
                int connectionIndex = intentIndex + 2;
                if (args.length > connectionIndex) {
                    int typeIndex = intentIndex + 1;
                    if (args[typeIndex] == null || args[typeIndex] instanceof String) {
                        Intent intent = (Intent) args[intentIndex];
                        if (AuthorityFilter.isBlockedService(intent)) {
                            hookResult.setResult(0);
                            return true;
                        }
                        ServiceResult serviceResult;
                        try {
                            // Replaces args[intentIndex] with a stub when the service belongs to a
                            // plugin; a DeadObjectException answers 0.
                            serviceResult = resolveServiceIntent(args, context);
                        } catch (DeadObjectException e) {
                            hookResult.setResult(0);
                            return true;
                        }
                        ComponentName component = intent.getComponent();
                        if (serviceResult.serviceInfo != null && component == null) {
                            component = new ComponentName(serviceResult.serviceInfo.packageName, serviceResult.serviceInfo.name);
                        }
                        // Each blocking rule answers 0; the component and action rules apply only
                        // when the engine is enabled and multipleDeviceEnabledLevel is at least 1.
                        if (isRejectedService(component, intent)) {
                            hookResult.setResult(0);
                            return true;
                        }
                        if (AuthorityFilter.isBlockedComponent(component) && PackageWhitelists.isDockerEnabled()
                                && MSDocker.multipleDeviceEnabledLevel >= 1) {
                            hookResult.setResult(0);
                            return true;
                        }
                        if (AuthorityFilter.isBlockedAction(intent.getPackage(), intent.getAction()) && PackageWhitelists.isDockerEnabled()
                                && MSDocker.multipleDeviceEnabledLevel >= 1) {
                            hookResult.setResult(0);
                            return true;
                        }
                        // Explicit intents to non-plugin packages that shouldSkipIntent flags are
                        // refused with 0, except when the package is the host itself, which
                        // returns false without a result.
                        String packageName = intent.getPackage();
                        if (packageName != null && !isPluginPackage(packageName) && shouldSkipIntent(intent)) {
                            if (TextUtils.equals(packageName, context.getPackageName())) {
                                return false;
                            }
                            hookResult.setResult(0);
                            return true;
                        }
                        if (serviceResult.serviceInfo != null) {
                            // The connection is wrapped together with the ServiceInfo before it
                            // reaches the system, and onServiceBind receives the wrapped binder;
                            // UnbindServiceHook later unwraps it through the same registry.
                            IServiceConnection connection = (IServiceConnection) args[connectionIndex];
                            if (connection != null) {
                                args[connectionIndex] = ServiceConnectionRegistry.getInstance().wrap(connection, serviceResult.serviceInfo);
                            }
                            // Same type string as in PeekServiceHook: record id, original
                            // filterHashCode and user, written onto the stub intent.
                            int recordId = PluginPackageManager.getInstance()
                                    .getServiceRecordId(serviceResult.serviceInfo, serviceResult.serviceInfo.name, DockerClient.getMyUserId());
                            ((Intent) args[intentIndex])
                                    .setType(String.valueOf(recordId) + "-" + intent.filterHashCode() + "-"
                                            + DockerClient.getMyUserId());
                            PluginPackageManager.getInstance()
                                    .onServiceBind(serviceResult.serviceInfo, ((IServiceConnection) args[connectionIndex]).asBinder(),
                                            new ComponentName(serviceResult.serviceInfo.packageName, serviceResult.serviceInfo.name),
                                            DockerClient.getMyUserId());
                        }
                        // For plugin services from N, BIND_EXTERNAL_SERVICE is cleared from the
                        // flags in args[5], e.g. BIND_AUTO_CREATE|BIND_EXTERNAL_SERVICE becomes
                        // BIND_AUTO_CREATE.
                        if (serviceResult.serviceInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && args[5] != null
                                && args[5] instanceof Integer) {
                            int flags = (Integer) args[5];
                            if ((Context.BIND_EXTERNAL_SERVICE & flags) != 0) {
                                args[5] = flags & ~Context.BIND_EXTERNAL_SERVICE;
                            }
                        }
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException,
                IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // A null system result with no hook result set is reported as 1.
            if (result == null && hookResult.getResult() == null) {
                hookResult.setResult(1);
            }
            super.afterInvoke(receiver, method, args, result, hookResult);
        }

        @Override
        protected int getHookOrder() {
            // Returns 6 from M, -1 before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return 6;
            }
            return -1;
        }

        private boolean isRejectedService(ComponentName name, Intent intent) {
            return false;
        }
    }

    /**
     * Same flow as BindServiceHook without the isRejectedService check, plus one step at the end:
     * a String at position 7 is replaced by the host package.
     */
    private static class BindIsolatedServiceHook extends MethodHook {
        public BindIsolatedServiceHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            if (args != null) {
                int intentIndex = findArgIndex(args, Intent.class, 0);
                int connectionIndex = intentIndex + 2;
                if (args.length > connectionIndex) {
                    int typeIndex = intentIndex + 1;
                    if (args[typeIndex] == null || args[typeIndex] instanceof String) {
                        Intent intent = (Intent) args[intentIndex];
                        if (AuthorityFilter.isBlockedService(intent)) {
                            hookResult.setResult(0);
                            return true;
                        }
                        ServiceResult serviceResult;
                        try {
                            serviceResult = resolveServiceIntent(args, context);
                        } catch (DeadObjectException e) {
                            hookResult.setResult(0);
                            return true;
                        }
                        ComponentName component = intent.getComponent();
                        if (AuthorityFilter.isBlockedComponent(serviceResult.serviceInfo != null && component == null
                                ? new ComponentName(serviceResult.serviceInfo.packageName, serviceResult.serviceInfo.name) : component)
                                && PackageWhitelists.isDockerEnabled()
                                && MSDocker.multipleDeviceEnabledLevel >= 1) {
                            hookResult.setResult(0);
                            return true;
                        }
                        if (AuthorityFilter.isBlockedAction(intent.getPackage(), intent.getAction()) && PackageWhitelists.isDockerEnabled()
                                && MSDocker.multipleDeviceEnabledLevel >= 1) {
                            hookResult.setResult(0);
                            return true;
                        }
                        String packageName = intent.getPackage();
                        if (packageName != null && !isPluginPackage(packageName) && shouldSkipIntent(intent)) {
                            if (TextUtils.equals(packageName, context.getPackageName())) {
                                return false;
                            }
                            hookResult.setResult(0);
                            return true;
                        }
                        if (serviceResult.serviceInfo != null) {
                            IServiceConnection connection = (IServiceConnection) args[connectionIndex];
                            if (connection != null) {
                                args[connectionIndex] = ServiceConnectionRegistry.getInstance().wrap(connection, serviceResult.serviceInfo);
                            }
                            int recordId = PluginPackageManager.getInstance()
                                    .getServiceRecordId(serviceResult.serviceInfo, serviceResult.serviceInfo.name, DockerClient.getMyUserId());
                            ((Intent) args[intentIndex])
                                    .setType(String.valueOf(recordId) + "-" + intent.filterHashCode() + "-"
                                            + DockerClient.getMyUserId());
                            PluginPackageManager.getInstance()
                                    .onServiceBind(serviceResult.serviceInfo, ((IServiceConnection) args[connectionIndex]).asBinder(),
                                            new ComponentName(serviceResult.serviceInfo.packageName, serviceResult.serviceInfo.name),
                                            DockerClient.getMyUserId());
                        }
                        if (serviceResult.serviceInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && args[5] != null
                                && args[5] instanceof Integer) {
                            int flags = (Integer) args[5];
                            if ((Context.BIND_EXTERNAL_SERVICE & flags) != 0) {
                                args[5] = flags & ~Context.BIND_EXTERNAL_SERVICE;
                            }
                        }
                        if (args[7] != null && args[7] instanceof String) {
                            args[7] = context.getPackageName();
                        }
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException,
                IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            if (result == null && hookResult.getResult() == null) {
                hookResult.setResult(1);
            }
            super.afterInvoke(receiver, method, args, result, hookResult);
        }
    }

    /**
     * Handles foreground requests from plugin services inside this process: the call is recognised
     * by a ServiceConnectionRegistry.ServiceToken in args[1], the token's foreground state is
     * updated and pushed back to the registry, and true is returned without a result. Any other
     * layout, a non-Notification in args[3], or a component in the host package returns false.
     */
    private static class SetServiceForegroundHook extends MethodHook {
        /**
         * Maps each public static final int of the platform's internal R$layout to its field name;
         * filled once by the static block and partial or empty if reflection fails.
         */
        private static final Map<Integer, String> layoutNames = new HashMap<>(0);

        static {
            loadLayoutNames();
        }

        private static void loadLayoutNames() {
            try {
                for (Field field : Class.forName("com.android.internal.R$layout").getDeclaredFields()) {
                    if (Modifier.isPublic(field.getModifiers()) && Modifier.isStatic(field.getModifiers())
                            && Modifier.isFinal(field.getModifiers())) {
                        try {
                            int id = field.getInt(null);
                            layoutNames.put(id, field.getName());
                        } catch (IllegalAccessException e) {
                            Log.e(TAG, "read com.android.internal.R$layout.%s", e, field.getName());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "read com.android.internal.R$layout", e);
            }
        }

        public SetServiceForegroundHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            if (args != null && args.length > 4 && args[0] instanceof ComponentName
                    && args[1] instanceof ServiceConnectionRegistry.ServiceToken && args[2] instanceof Integer) {
                if (args[3] != null && !(args[3] instanceof Notification)) {
                    return false;
                }
                if (args[0] != null && args[0] instanceof ComponentName) {
                    ComponentName name = (ComponentName) args[0];
                    if (context.getPackageName().equals(name.getPackageName())) {
                        return false;
                    }
                }
                boolean removeNotification;
                // From N args[4] is an int whose value 1 is read as "remove the notification";
                // earlier levels pass a boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    removeNotification = (Integer) args[4] == 1;
                } else {
                    removeNotification = (Boolean) args[4];
                }
                int id = (Integer) args[2];
                Object notificationArg = args[3];
                ServiceConnectionRegistry.ServiceToken token = (ServiceConnectionRegistry.ServiceToken) args[1];
                // The token's activity time is refreshed on every recognised call, whatever the
                // outcome below.
                token.lastActivityTime = System.currentTimeMillis();
                // A non-zero id with a notification asks for foreground; id 0 or a null
                // notification is treated as a stop that keeps the notification unless removal was
                // asked.
                if (id != 0 && notificationArg != null) {
                    boolean hasContent;
                    // From KITKAT a notification has content if it has a contentView or its
                    // android.rebuild.contentView extra is true; earlier levels assume content.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Notification notification = (Notification) notificationArg;
                        hasContent = !(notification.contentView == null
                                && !notification.extras.getBoolean("android.rebuild.contentView"));
                    } else {
                        hasContent = true;
                    }
                    // From O any such notification makes the service foreground; below O it also
                    // needs content and a non-zero icon, otherwise the request is treated as a
                    // stop.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        token.isForeground = true;
                        token.foregroundId = id;
                        // The notification is adapted by NotificationHelper for the plugin package
                        // before it is stored on the token.
                        token.foregroundNotification = NotificationHelper.fixNotification(context, token.component.getPackageName(),
                                (Notification) notificationArg, true);
                    } else if (hasContent) {
                        Notification notification = (Notification) notificationArg;
                        if (notification.icon != 0) {
                            token.isForeground = true;
                            token.foregroundId = id;
                            token.foregroundNotification = NotificationHelper.fixNotification(context, token.component.getPackageName(),
                                    notification, true);
                        } else {
                            token.keepNotification = !removeNotification;
                            token.isForeground = false;
                        }
                    } else {
                        token.keepNotification = !removeNotification;
                        token.isForeground = false;
                    }
                } else {
                    token.keepNotification = !removeNotification;
                    token.isForeground = false;
                }
                ServiceConnectionRegistry.getInstance().update(token);
                return true;
            }
            return false;
        }
    }

    private static class StopServiceTokenHook extends MethodHook {
        public StopServiceTokenHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            ComponentName className = (ComponentName) args[0];
            IBinder token = (IBinder) args[1];
            Integer startId = (Integer) args[2];
            Log.i(TAG, "stopServiceToken componentName:" + className.toString());
            // For plugin components the engine stops the service using the startId, and its return
            // value becomes the answer; external components go to super.
            if (isPluginPackage(className.getPackageName())) {
                Intent intent = new Intent();
                intent.setComponent(className);
                ServiceInfo serviceInfo = queryServiceInfo(PluginContextHolder.getCallingUid(), intent);
                hookResult.setResult(PluginPackageManager.getInstance()
                        .stopService(intent, serviceInfo, startId.intValue(), DockerClient.getMyUserId()));
                return true;
            }
            Log.i(TAG, "stopServiceToken is external service componentName:" + className.toString());
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result,
                                   HookResult hookResult) {
            // A null result is reported as true.
            if (result == null) {
                hookResult.setResult(true);
            }
        }
    }

    private static class StopServiceHook extends MethodHook {
        public StopServiceHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // args[1] is the intent; plugin services are stopped through the engine with startId
            // -1 and the call returns true without a result.
            if (args != null && args.length > 1 && args[1] instanceof Intent) {
                Intent intent = (Intent) args[1];
                ServiceInfo serviceInfo = queryServiceInfo(PluginContextHolder.getCallingUid(), intent);
                if (serviceInfo != null && isPluginPackage(serviceInfo.packageName)) {
                    PluginPackageManager.getInstance().stopService(intent, serviceInfo, -1, DockerClient.getMyUserId());
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result,
                                   HookResult hookResult) {
            // The answer is 1 for every stopService call, plugin or external, whatever the system
            // returned.
            hookResult.setResult(1);
        }
    }

    private static class StartServiceHook extends ArgumentIndexHook {
        public StartServiceHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "startService");
            ServiceResult rtn;
            try {
                // The ServiceResult is stashed in the extra slot for afterInvoke. A handled result
                // answers null; a redirected plugin service goes on with the stub intent in args.
                rtn = resolveServiceIntent(args, context);
                hookResult.setExtra(rtn);
            } catch (DeadObjectException e) {
                hookResult.setResult(null);
                return true;
            }
            if (rtn != null && rtn.handled) {
                hookResult.setResult(null);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException,
                IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // The system reports the stub's ComponentName; it is replaced by the real plugin
            // component from the stash, e.g. a stub "com.host/.StubService1" becomes
            // "plugin.pkg/plugin.pkg.SyncService".
            if (result instanceof ComponentName) {
                ServiceResult stash = (ServiceResult) hookResult.getExtra();
                if (stash != null && stash.serviceInfo != null) {
                    hookResult.setResult(new ComponentName(stash.serviceInfo.packageName, stash.serviceInfo.name));
                }
            }
            super.afterInvoke(receiver, method, args, result, hookResult);
        }

        @Override
        protected int getHookOrder() {
            // Returns 4 from O, 3 from M, -1 before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return 4;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return 3;
            }
            return -1;
        }
    }

    private static class GetRunningServiceControlPanelHook extends MethodHook {
        public GetRunningServiceControlPanelHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "getRunningServiceControlPanel");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class PublishContentProvidersHook extends MethodHook {
        public PublishContentProvidersHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "publishContentProviders");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class RemoveContentProviderExternalHook extends MethodHook {
        public RemoveContentProviderExternalHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "removeContentProviderExternal");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    /**
     * Runs the same authority handling as getContentProvider, including the position of the
     * authority argument.
     */
    private static class GetContentProviderExternalHook extends GetContentProviderHook {
        public GetContentProviderExternalHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "getContentProviderExternal");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    /**
     * Routes provider lookups by authority: plugin authorities are swapped for a stub provider's
     * authority before the call, and afterInvoke replaces the returned holder with one that
     * describes the plugin provider and whose binder is wrapped in a ProviderProxy. Providers
     * outside the plugins keep their holder, but their binder is replaced through
     * ServiceHookInstaller.
     */
    private static class GetContentProviderHook extends MethodHook {
        public GetContentProviderHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // The log line reads args[1] on every level, which from Q holds the calling package
            // rather than the authority.
            Log.i(TAG, "getContentProvider, auth=" + (args != null && args[1] != null ? (String) args[1] : "null"));
            final int index;
            // From Q the authority sits at position 2, after a calling-package argument that is
            // set to the host below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                index = 2;
            } else {
                index = 1;
            }
            if (args != null) {
                String authority;
                if (args.length > 1 && args[index] != null && args[index] instanceof String) {
                    authority = (String) args[index];
                } else {
                    authority = null;
                }
                Log.d(TAG, "before Authority: " + authority);
                // Host authorities (prefix match on the host package, e.g. "com.host.files" for
                // host "com.host") and PluginConstants.MAIN_AUTHORITY go to the system unchanged
                // with false.
                if ((authority != null && authority.startsWith(context.getPackageName())) || isAllowedAuthority(authority)) {
                    return false;
                }
                if (args.length > index && args[index] instanceof String) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        args[1] = context.getPackageName();
                    }
                    final String auth = (String) args[index];
                    // Plugin authorities resolve to the plugin's ProviderInfo; a stub is then
                    // chosen, the authority argument is replaced by the stub's, and the engine is
                    // asked to start the plugin's provider process.
                    final ProviderInfo oldProviderInfo = PluginPackageManager.getInstance()
                            .resolveContentProvider(PluginContextHolder.getCallingUid(), auth, 0, DockerClient.getMyUserId());
                    if (oldProviderInfo != null) {
                        final ProviderInfo newProviderInfo = PluginPackageManager.getInstance()
                                .selectStubProvider(oldProviderInfo, auth, DockerClient.getMyUserId());
                        if (newProviderInfo != null) {
                            args[index] = newProviderInfo.authority;
                            PluginPackageManager.getInstance()
                                    .startProviderProcess(oldProviderInfo.packageName, oldProviderInfo.processName, DockerClient.getMyUserId());
                        } else {
                            android.util.Log.w(TAG, "GCP,fake fail 1:" + oldProviderInfo.toString());
                        }
                        // ProviderPair takes the stub info first and the plugin info second;
                        // afterInvoke relies on that order. The pair is kept even when no stub was
                        // found, with a null proxyInfo.
                        hookResult.setExtra(new ProviderPair(newProviderInfo, oldProviderInfo, authority));
                    } else {
                        Log.w(TAG, "getContentProvider, may other pkg.provider name=%s", auth);
                        // With shared login on, two fixed external authorities are redirected to
                        // the bridge provider of the package stored as
                        // selected_plugin_package_name. With none selected, the authority is set
                        // to a fixed placeholder and the call returns true with a null result;
                        // afterInvoke then finds that placeholder and returns because the result
                        // is null.
                        if (MSDocker.isShareLoginPayAcrossUserEnabled
                                && !"com.tencent.mm".equals(DockerClient.getPackageName())
                                && ("com.tencent.mm.sdk.comm.provider".equals(auth)
                                || "com.tencent.mm.sdk.plugin.provider".equals(auth))) {
                            String selectPackageName = PluginPackageManager.getInstance().getConfig("selected_plugin_package_name");
                            if (TextUtils.isEmpty(selectPackageName)) {
                                hookResult.setResult(null);
                                args[index] = "wechat_sign_pay";
                                return true;
                            }
                            args[index] = selectPackageName + ".core.BridgeProvider";
                        }
                        // Blocked authorities return true without a result when the engine is
                        // enabled at multipleDeviceEnabledLevel 1 or higher.
                        if (AuthorityFilter.isBlockedAuthority(authority) && PackageWhitelists.isDockerEnabled()
                                && MSDocker.multipleDeviceEnabledLevel >= 1) {
                            return true;
                        }
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        private boolean isAllowedAuthority(String authority) {
            return TextUtils.equals(PluginConstants.MAIN_AUTHORITY, authority);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException {
            // The authority is read again from args, so for plugin providers it is now the stub
            // authority written in beforeInvoke.
            String authority;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (args != null && args.length > 2 && args[2] != null && args[2] instanceof String) {
                    authority = (String) args[2];
                } else {
                    authority = null;
                }
            } else if (args != null && args.length > 1 && args[1] != null && args[1] instanceof String) {
                authority = (String) args[1];
            } else {
                authority = null;
            }

            Log.d(TAG, "after Authority: " + authority);
            // Holders for the shared-login bridge authority get their provider binder wrapped in a
            // ProviderProxy that maps the bridge authority (old info) to the requested one (new
            // info); nothing else happens for them.
            if (MSDocker.isShareLoginPayAcrossUserEnabled) {
                String contentProviderName = "wechat_sign_pay";
                String selectPackageName = PluginPackageManager.getInstance().getConfig("selected_plugin_package_name");
                if (!TextUtils.isEmpty(selectPackageName)) {
                    contentProviderName = selectPackageName + ".core.BridgeProvider";
                }
                if (contentProviderName.equals(authority)) {
                    if (result == null) {
                        return;
                    }
                    IInterface oldProviderDummy = IActivityManagerMirror.ContentProviderHolder.provider.get(result);
                    ProviderInfo oldInfo = new ProviderInfo();
                    oldInfo.authority = contentProviderName;
                    ProviderInfo newInfo = new ProviderInfo();
                    newInfo.authority = authority;
                    if (oldProviderDummy != null) {
                        ProviderProxy proxyDummy = new ProviderProxy(context, oldProviderDummy, oldInfo, newInfo, false);
                        proxyDummy.setHookEnabled(true);
                        Class providerTypeDummy = oldProviderDummy.getClass();
                        List interfacesDummy = ClassUtils.getAllInterfaces(providerTypeDummy);
                        Class[] ifsDummy = interfacesDummy != null && interfacesDummy.size() > 0
                                ? (Class[]) interfacesDummy.toArray(new Class[interfacesDummy.size()]) : new Class[0];
                        ReflectionUtils.writeField(result, "provider",
                                ProxyFactory.newProxy(providerTypeDummy.getClassLoader(), ifsDummy, proxyDummy));
                    }
                    return;
                }
            }

            final IInterface oldProvider = IActivityManagerMirror.ContentProviderHolder.provider.get(result);
            final ProviderPair pp = (ProviderPair) hookResult.getExtra();
            if (pp != null && pp.pluginInfo != null && result != null) {
                final ProviderInfo info = (ProviderInfo) ReflectionUtils.readField(result, "info");
                // Only a holder whose info authority is the stub's own is rebuilt: a new holder
                // for the plugin ProviderInfo is created and the provider, connection (JB+),
                // noReleaseNeeded and mLocal (S+) fields are copied from the system's holder.
                if (pp.proxyInfo != null && pp.pluginInfo != null && TextUtils.equals(info.authority, pp.proxyInfo.authority)) {
                    final Object newProviderHolder = ProviderRecordFactory.create(pp.pluginInfo);
                    copyField(result, newProviderHolder, "provider");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        copyConnectionField(result, newProviderHolder);
                    }
                    copyField(result, newProviderHolder, "noReleaseNeeded");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        copyField(result, newProviderHolder, "mLocal");
                    }
                    if (oldProvider != null) {
                        // isLocal is true only when the copied provider field is null.
                        final boolean isLocal = ReflectionUtils.readField(newProviderHolder, "provider") == null;
                        // The system's provider binder is wrapped in a ProviderProxy that maps
                        // stub info to plugin info; the proxy implements every interface of the
                        // original class and is written into both the system holder and the new
                        // one, so either reference ends at the proxy.
                        ProviderProxy providerProxy = new ProviderProxy(context, oldProvider, pp.proxyInfo, pp.pluginInfo, isLocal);
                        providerProxy.setHookEnabled(true);
                        Class providerType = oldProvider.getClass();
                        List interfaces = ClassUtils.getAllInterfaces(providerType);
                        Class[] ifs = interfaces != null && interfaces.size() > 0
                                ? (Class[]) interfaces.toArray(new Class[interfaces.size()]) : new Class[0];
                        final Object newProviderProxy = ProxyFactory.newProxy(providerType.getClassLoader(), ifs, providerProxy);
                        ReflectionUtils.writeField(result, "provider", newProviderProxy);
                        ReflectionUtils.writeField(newProviderHolder, "provider", newProviderProxy);
                    }
                    hookResult.setResult(newProviderHolder);
                }
            } else if (oldProvider != null && args != null && args.length > 1 && authority != null
                    && !authority.startsWith(context.getPackageName())) {
                IInterface newProvider = ServiceHookInstaller.createHookedService(context, authority, oldProvider);
                IActivityManagerMirror.ContentProviderHolder.provider.set(result, newProvider);
            }
        }

        /**
         * Copies one same-named field from the system holder into the new holder by reflection.
         */
        private void copyField(Object holder, Object newProviderHolder, String fieldName) throws IllegalAccessException {
            ReflectionUtils.writeField(newProviderHolder, fieldName, ReflectionUtils.readField(holder, fieldName));
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private void copyConnectionField(Object holder, Object newProviderHolder) throws IllegalAccessException {
            copyField(holder, newProviderHolder, "connection");
        }

        /**
         * proxyInfo is the stub provider chosen in beforeInvoke (may be null), pluginInfo the
         * resolved plugin provider, and authority the value read before any rewrite.
         */
        private static class ProviderPair {
            private final ProviderInfo proxyInfo;
            private final ProviderInfo pluginInfo;
            private final String authority;

            ProviderPair(ProviderInfo proxyInfo, ProviderInfo pluginInfo, String authority) {
                this.proxyInfo = proxyInfo;
                this.pluginInfo = pluginInfo;
                this.authority = authority;
            }
        }
    }

    private static class GetProcessesInErrorStateHook extends MethodHook {
        public GetProcessesInErrorStateHook(Context context) {
            super(context);
        }
    }

    private static class GetServicesHook extends MethodHook {
        public GetServicesHook(Context context) {
            super(context);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) {
            Log.i(TAG, "getServices");
            if (result != null && result instanceof List) {
                @SuppressWarnings("unchecked")
                List<ActivityManager.RunningServiceInfo> list = (List<ActivityManager.RunningServiceInfo>) result;
                List<ActivityManager.RunningServiceInfo> newList = new ArrayList<ActivityManager.RunningServiceInfo>();
                List<ActivityManager.RunningServiceInfo> removeList = new ArrayList<ActivityManager.RunningServiceInfo>();

                // Each entry for a host-owned service is replaced by one entry per plugin service
                // the engine reports in that process; entries of other packages, or host entries
                // for which the engine returns null, stay. Removal and insertion happen after the
                // loop so the list is not changed while it is iterated.
                for (ActivityManager.RunningServiceInfo r : list) {
                    List<ActivityManager.RunningServiceInfo> rlist = copyServiceInfos(r);
                    if (rlist != null) {
                        removeList.add(r);
                        newList.addAll(rlist);
                    }
                }

                list.removeAll(removeList);
                list.addAll(newList);

                hookResult.setResult(result);
            }
        }

        /**
         * The package match ignores case. Each copy keeps the host entry's other fields as copied
         * by DeviceAppUtils.copyRunningServiceInfo, names the plugin component, uses this
         * process's uid and, when known, the plugin service's process name. A host process running
         * two plugin services turns one entry into two.
         */
        private List<ActivityManager.RunningServiceInfo> copyServiceInfos(ActivityManager.RunningServiceInfo source) {
            if (source.service != null && source.service.getPackageName().equalsIgnoreCase(context.getPackageName())) {
                Log.i(TAG, "pkg:" + source.service.getPackageName() + " className:" + source.service.getClassName());
                ComponentName[] components = PluginPackageManager.getInstance().getServicesInProcess(source.process, DockerClient.getMyUserId());
                if (components != null) {
                    List<ActivityManager.RunningServiceInfo> result = new ArrayList<ActivityManager.RunningServiceInfo>();
                    for (ComponentName c : components) {
                        ActivityManager.RunningServiceInfo target = DeviceAppUtils.copyRunningServiceInfo(source);
                        target.service = c;
                        target.uid = android.os.Process.myUid();
                        ServiceInfo serviceInfo = PluginPackageManager.getInstance().getServiceInfo(c, 0, DockerClient.getMyUserId());
                        if (serviceInfo != null) {
                            target.process = serviceInfo.processName;
                        }
                        result.add(target);
                    }
                    return result;
                }
            }
            return null;
        }
    }

    private static class GetTasksHook extends MethodHook {
        public GetTasksHook(Context context) {
            super(context);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) {
            Log.i(TAG, "getTasks");
            // The system task list is wrapped in an ActivityToken, filtered by the engine for the
            // current user, and the filtered list becomes the answer; a null system result is left
            // as is.
            if (result != null) {
                List list = (List) result;
                ActivityToken at = new ActivityToken(list);
                hookResult.setResult(PluginPackageManager.getInstance().filterTasks(at, DockerClient.getMyUserId()).getTasks());
            }
        }
    }

    private static class AddAppTaskHook extends DefaultHookHandler {
        public AddAppTaskHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "addAppTask");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class GetAppTasksHook extends ArgumentIndexHook {
        public GetAppTasksHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "getAppTasks");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected int getHookOrder() {
            return 0;
        }
    }

    private static class GetCallingActivityHook extends MethodHook {
        public GetCallingActivityHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            // Returns true without a result; afterInvoke works out the answer and handles a null
            // result.
            Log.i(TAG, "getCallingActivity");
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException,
                IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // With shared login on, the current activity's magic_docker_calling_package and
            // magic_docker_calling_activity extras take precedence, and both must be present;
            // otherwise the engine answers from the activity token in args[0].
            if (MSDocker.isShareLoginPayAcrossUserEnabled) {
                try {
                    Activity activity = PluginInstrumentation.getInstance().getCurrentActivity();
                    if (activity != null) {
                        Intent activityIntent = activity.getIntent();
                        if (activityIntent != null && activityIntent.hasExtra("magic_docker_calling_package")
                                && activityIntent.hasExtra("magic_docker_calling_activity")) {
                            String pkgName = activityIntent.getStringExtra("magic_docker_calling_package");
                            String clzName = activityIntent.getStringExtra("magic_docker_calling_activity");
                            result = new ComponentName(pkgName, clzName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Object componentName;
            if (result == null) {
                componentName = PluginPackageManager.getInstance().getCallingActivity((IBinder) args[0], DockerClient.getMyUserId());
            } else {
                componentName = result;
            }
            hookResult.setResult(componentName);
            super.afterInvoke(receiver, method, args, componentName, hookResult);
        }
    }

    private static class GetCallingPackageHook extends MethodHook {
        public GetCallingPackageHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            Log.i(TAG, "getCallingPackage");
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException,
                IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // With shared login on, the current activity's magic_docker_calling_package extra
            // takes precedence; otherwise the engine answers from the activity token in args[0].
            if (MSDocker.isShareLoginPayAcrossUserEnabled) {
                try {
                    Activity activity = PluginInstrumentation.getInstance().getCurrentActivity();
                    if (activity != null) {
                        Intent activityIntent = activity.getIntent();
                        if (activityIntent != null && activityIntent.hasExtra("magic_docker_calling_package")) {
                            result = activityIntent.getStringExtra("magic_docker_calling_package");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Object packageName;
            if (result == null) {
                packageName = PluginPackageManager.getInstance().getCallingPackage((IBinder) args[0], DockerClient.getMyUserId());
            } else {
                packageName = result;
            }
            hookResult.setResult(packageName);
            super.afterInvoke(receiver, method, args, packageName, hookResult);
        }
    }

    private static class MoveActivityTaskToBackHook extends MethodHook {
        public MoveActivityTaskToBackHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            ActivityStackManager manager = ActivityStackManager.getInstance();
            if (manager != null) {
                // The activity stack manager is told args[0] is leaving before the call goes on
                // through super.
                manager.onActivityLeave(args[0]);
            }
            Log.i(TAG, "moveActivityTaskToBack");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class MoveTaskToBackHook extends MethodHook {
        public MoveTaskToBackHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // Here args[0] is the task id as an Integer, and it is passed to onActivityLeave as
            // such.
            int taskId = (Integer) args[0];
            Log.i(TAG, "moveTaskToBack taskId:%s", taskId);
            ActivityStackManager manager = ActivityStackManager.getInstance();
            if (manager != null) {
                manager.onActivityLeave(args[0]);
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class UnbroadcastIntentHook extends MethodHook {
        public UnbroadcastIntentHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "unbroadcastIntent");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class BroadcastIntentWithFeatureHook extends MethodHook {

        public BroadcastIntentWithFeatureHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // Layout with the feature argument: intent at 2, resolved type at 3, required
            // permissions at 8. When the running package is a plugin and PluginBroadcastManager
            // consumes the intent, true is returned without a result.
            if (args != null && args.length > 3 && args[2] instanceof Intent && (args[3] == null || args[3] instanceof String)) {
                Intent intent = (Intent) args[2];
                String packageNameOfHost = PluginContextHolder.getPackageName();
                Log.i(TAG, "broadcastIntentWithFeature packageName:%s intent:%s", packageNameOfHost != null ? packageNameOfHost : "null",
                        intent.toString());
                if (isPluginPackage(packageNameOfHost)
                        && PluginBroadcastManager.getInstance().dispatch(intent, DockerClient.getMyUserId())) {
                    return true;
                }
            }

            // Once DockerClient reports the process as killed, every broadcast is answered with 0.
            if (DockerClient.getInstance().isKill()) {
                hookResult.setResult(0);
                return true;
            }

            if (args != null && args.length > 8 && args[2] instanceof Intent && (args[3] == null || args[3] instanceof String)) {
                Intent intent = (Intent) args[2];
                String resolvedType = (String) args[3];
                // The resolved type is folded into the intent, and the type is restored after
                // IntentFixer.fix so that normalisation cannot change it.
                if (resolvedType != null) {
                    intent.setDataAndType(intent.getData(), resolvedType);
                }
                String type = intent.getType();
                IntentFixer.fix(intent);
                intent.setDataAndType(intent.getData(), type);

                // Required-permission arguments are cleared, whether given as one String or an
                // array.
                if (args[8] instanceof String || args[8] instanceof String[]) {
                    args[8] = null;
                }

                if (BroadcastBlocker.shouldBlock(intent)) {
                    hookResult.setResult(0);
                    return true;
                }

                // 处理快捷方式
                Intent newIntent = PluginClientHelper.getInstance().handleShortcutIntent(intent);
                // A shortcut broadcast is either dropped with 0 (action "ignore", or forwarding
                // switched off) or, with PluginConfig.forwardShortcutBroadcast, replaced by the
                // helper's intent and sent with false.
                if (newIntent != null) {
                    if ("ignore".equals(newIntent.getAction())) {
                        hookResult.setResult(0);
                        return true;
                    }
                    if (PluginConfig.forwardShortcutBroadcast) {
                        args[2] = newIntent;
                        return false;
                    }
                    hookResult.setResult(0);
                    return true;
                }

                // Routing order: explicit component, then explicit package, then any plugin
                // receiver matching the intent. Each plugin case wraps the intent through
                // DockerIntents with the running plugin's virtual uid and the user id and records
                // the original-to-wrapped pair with the engine; targets outside the plugins are
                // sent as they are.
                ComponentName cn = intent.getComponent();
                String pkg = intent.getPackage();
                if (cn != null) {
                    if (!PluginPackageManager.getInstance().isPluginInstalled(cn.getPackageName(), DockerClient.getMyUserId())) {
                        return false;
                    }
                    // With a selector present, the package is pinned to the component's package
                    // before wrapping.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && intent.getSelector() != null) {
                        intent.setPackage(cn.getPackageName());
                    }
                    args[2] = DockerIntents.wrapComponentIntent(DockerClient.getVirtualUid(), cn, intent, DockerClient.getMyUserId());
                    PluginPackageManager.getInstance().recordBroadcast(intent, (Intent) args[2], resolvedType);
                    return false;
                }
                if (pkg != null) {
                    if (!PluginPackageManager.getInstance().isPluginInstalled(pkg, DockerClient.getMyUserId())) {
                        return false;
                    }
                    args[2] = DockerIntents.wrapPackageIntent(DockerClient.getVirtualUid(), pkg, context.getPackageName(), intent,
                            DockerClient.getMyUserId());
                    PluginPackageManager.getInstance().recordBroadcast(intent, (Intent) args[2], resolvedType);
                    return false;
                }
                // Called with -2 as the first argument; when any plugin receiver matches, the
                // wrapper gets a null target package together with the host package.
                List<ResolveInfo> list = PluginPackageManager.getInstance()
                        .queryBroadcastReceivers(-2, intent, null, 0, DockerClient.getMyUserId());
                if (list != null && list.size() > 0) {
                    args[2] = DockerIntents.wrapPackageIntent(DockerClient.getVirtualUid(), (String) null, context.getPackageName(), intent,
                            DockerClient.getMyUserId());
                    PluginPackageManager.getInstance().recordBroadcast(intent, (Intent) args[2], resolvedType);
                    return false;
                }
                if (intent.getAction() == null) {
                    return false;
                }
                return false;
            }

            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) {
            // A null result is reported as 1.
            if (result == null) {
                hookResult.setResult(1);
            }
        }
    }

    private static class BroadcastIntentHook extends MethodHook {

        public BroadcastIntentHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // Same flow as the feature variant with positions one lower: intent 1, type 2,
            // required permissions 7; the plugin dispatch check here needs more than nine
            // arguments.
            if (args != null && args.length > 9 && args[1] instanceof Intent && (args[2] == null || args[2] instanceof String)) {
                Intent intent = (Intent) args[1];
                String packageNameOfHost = PluginContextHolder.getPackageName();
                Log.i(TAG, "broadcastIntent packageName:%s intent:%s", packageNameOfHost != null ? packageNameOfHost : "null",
                        intent.toString());
                if (isPluginPackage(packageNameOfHost)
                        && PluginBroadcastManager.getInstance().dispatch(intent, DockerClient.getMyUserId())) {
                    return true;
                }
            }

            if (DockerClient.getInstance().isKill()) {
                hookResult.setResult(0);
                return true;
            }

            if (args != null && args.length > 7 && args[1] instanceof Intent && (args[2] == null || args[2] instanceof String)) {
                Intent intent = (Intent) args[1];
                String resolvedType = (String) args[2];
                if (resolvedType != null) {
                    intent.setDataAndType(intent.getData(), resolvedType);
                }
                String type = intent.getType();
                IntentFixer.fix(intent);
                intent.setDataAndType(intent.getData(), type);

                // Required-permission arguments at position 7 are cleared, whether one String or
                // an array.
                if (args[7] instanceof String || args[7] instanceof String[]) {
                    args[7] = null;
                }

                if (BroadcastBlocker.shouldBlock(intent)) {
                    hookResult.setResult(0);
                    return true;
                }

                // 处理快捷方式
                Intent newIntent = PluginClientHelper.getInstance().handleShortcutIntent(intent);
                if (newIntent != null) {
                    if ("ignore".equals(newIntent.getAction())) {
                        hookResult.setResult(0);
                        return true;
                    }
                    if (PluginConfig.forwardShortcutBroadcast) {
                        args[1] = newIntent;
                        return false;
                    }
                    hookResult.setResult(0);
                    return true;
                }

                ComponentName cn = intent.getComponent();
                String pkg = intent.getPackage();
                if (cn != null) {
                    if (!PluginPackageManager.getInstance().isPluginInstalled(cn.getPackageName(), DockerClient.getMyUserId())) {
                        return false;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && intent.getSelector() != null) {
                        intent.setPackage(cn.getPackageName());
                    }
                    args[1] = DockerIntents.wrapComponentIntent(DockerClient.getVirtualUid(), cn, intent, DockerClient.getMyUserId());
                    PluginPackageManager.getInstance().recordBroadcast(intent, (Intent) args[1], resolvedType);
                    return false;
                }
                if (pkg != null) {
                    if (!PluginPackageManager.getInstance().isPluginInstalled(pkg, DockerClient.getMyUserId())) {
                        return false;
                    }
                    args[1] = DockerIntents.wrapPackageIntent(DockerClient.getVirtualUid(), pkg, context.getPackageName(), intent,
                            DockerClient.getMyUserId());
                    PluginPackageManager.getInstance().recordBroadcast(intent, (Intent) args[1], resolvedType);
                    return false;
                }
                List<ResolveInfo> list = PluginPackageManager.getInstance()
                        .queryBroadcastReceivers(-2, intent, null, 0, DockerClient.getMyUserId());
                if (list != null && list.size() > 0) {
                    args[1] = DockerIntents.wrapPackageIntent(DockerClient.getVirtualUid(), (String) null, context.getPackageName(), intent,
                            DockerClient.getMyUserId());
                    PluginPackageManager.getInstance().recordBroadcast(intent, (Intent) args[1], resolvedType);
                    return false;
                }
                if (intent.getAction() == null) {
                    return false;
                }
                return false;
            }

            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) {
            // A null result is reported as 1.
            if (result == null) {
                hookResult.setResult(1);
            }
        }
    }

    private static class RegisterReceiverWithFeatureHook extends ArgumentIndexHook {

        public RegisterReceiverWithFeatureHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            int position;
            // From S the receiver sits at 4 and the filter at 5 (3 and 4 before); args[1] becomes
            // the host package and the slot after the filter is cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                position = 4;
            } else {
                position = 3;
            }
            IntentFilter intentFilter = null;
            Object intentReceiver;
            if (args != null && args.length > 4) {
                args[1] = context.getPackageName();
                intentReceiver = args[position];
                intentFilter = (IntentFilter) args[position + 1];
                args[position + 2] = null;
            } else {
                intentReceiver = null;
            }

            // The receiver and its filter are reported to PluginClientHelper, and a filter with
            // actions may be swapped for the engine's fixIntentFilter version.
            if (intentReceiver != null && PluginClientHelper.getInstance() != null) {
                PluginClientHelper.getInstance().registerReceiver((IInterface) intentReceiver, intentFilter);
                if (intentFilter.countActions() > 0) {
                    IntentFilter tmp = PluginPackageManager.getInstance().fixIntentFilter(intentFilter);
                    if (tmp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        args[position + 1] = tmp;
                    }
                }
            }

            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException,
                IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // IntentFilter上添加action_get_main_authority，返回主进程的authority
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A filter containing action_get_main_authority gets back an Intent (a new one if
                // the system returned none) whose extra_main_binder is "<host
                // package>.lanrovex.main.i", e.g. "com.host.lanrovex.main.i".
                IntentFilter filter = (IntentFilter) args[Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 5 : 4];
                if (filter != null && filter.hasAction("action_get_main_authority")) {
                    Intent intent = (Intent) result;
                    if (intent == null) {
                        intent = new Intent();
                    }
                    intent.putExtra("extra_main_binder", context.getPackageName() + ".lanrovex.main.i");
                    hookResult.setResult(intent);
                }
            }
            super.afterInvoke(receiver, method, args, result, hookResult);
        }

        @Override
        protected int getHookOrder() {
            return 1;
        }
    }

    private static class RegisterReceiverHook extends ArgumentIndexHook {

        public RegisterReceiverHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            IntentFilter intentFilter = null;
            Object intentReceiver;
            if (args != null && args.length > 4) {
                // From ICS_MR1 the calling package is at 1, receiver at 2, filter at 3 and the
                // slot at 4 is cleared; earlier layouts have no calling package and everything
                // sits one lower.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    args[1] = context.getPackageName();
                    intentReceiver = args[2];
                    intentFilter = (IntentFilter) args[3];
                    args[4] = null;
                } else {
                    intentReceiver = args[1];
                    intentFilter = (IntentFilter) args[2];
                    args[3] = null;
                }
            } else {
                intentReceiver = null;
            }

            if (intentReceiver != null && PluginClientHelper.getInstance() != null) {
                PluginClientHelper.getInstance().registerReceiver((IInterface) intentReceiver, intentFilter);
                // A filter with actions may be replaced by the engine's fixIntentFilter version at
                // the filter position of the level.
                if (intentFilter.countActions() > 0) {
                    IntentFilter tmp = PluginPackageManager.getInstance().fixIntentFilter(intentFilter);
                    if (tmp != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            args[3] = tmp;
                        } else {
                            args[2] = tmp;
                        }
                    }
                }
            }

            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException,
                IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // IntentFilter上添加action_get_main_authority，返回主进程的authority
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // Only the ICS_MR1+ layout is checked for the main-authority action here.
                IntentFilter filter = (IntentFilter) args[3];
                if (filter != null && filter.hasAction("action_get_main_authority")) {
                    Intent intent = (Intent) result;
                    if (intent == null) {
                        intent = new Intent();
                    }
                    intent.putExtra("extra_main_binder", context.getPackageName() + ".lanrovex.main.i");
                    hookResult.setResult(intent);
                }
            }
            super.afterInvoke(receiver, method, args, result, hookResult);
        }

        @Override
        protected int getHookOrder() {
            return 1;
        }
    }

    private static class FinishActivityAffinityHook extends MethodHook {
        public FinishActivityAffinityHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "finishActivityAffinity");
            // When the engine finishes the affinity for the token in args[0] and reports true, the
            // answer is true and super is skipped.
            if (PluginPackageManager.getInstance().finishActivityAffinity((IBinder) args[0], DockerClient.getMyUserId())) {
                hookResult.setResult(true);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class FinishActivityHook extends MethodHook {
        public FinishActivityHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "finishActivity");
            ActivityStackManager manager = ActivityStackManager.getInstance();
            if (manager != null) {
                // The activity stack manager is told the token in args[0] is leaving before the
                // finish goes on.
                manager.onActivityLeave(args[0]);
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class StartActivityFromRecentsHook extends MethodHook {
        public StartActivityFromRecentsHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "startActivityFromRecents");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class StartNextMatchingActivityHook extends StartActivityBaseHook {
        public StartNextMatchingActivityHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            Log.i(TAG, "startNextMatchingActivity");
            // Uses the legacy redirect on every level; a launch handled there is answered with
            // true, and in every other case the method returns false without calling super.
            if (redirectStartActivityLegacy(args, findIntentArgIndex(args))) {
                hookResult.setResult(true);
                return true;
            }
            return false;
        }

        @Override
        protected int getHookOrder() {
            return -1;
        }
    }

    private static class StartVoiceActivityHook extends StartActivityBaseHook {
        public StartVoiceActivityHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            Log.i(TAG, "startVoiceActivity");
            // Only from L: a plugin calling package in args[0] becomes the host, then the regular
            // redirect runs and a handled launch is answered with 0. Below L nothing is rewritten
            // and false is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String && isPluginPackage((String) args[0])) {
                    args[0] = context.getPackageName();
                }
                if (redirectStartActivity(args, findIntentArgIndex(args))) {
                    hookResult.setResult(0);
                    return true;
                }
            }
            return false;
        }

        @Override
        protected int getHookOrder() {
            return 0;
        }
    }

    private static class StartActivityIntentSenderHook extends MethodHook {
        public StartActivityIntentSenderHook(Context context) {
            super(context);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            int pos;
            // From O a leading argument shifts every position by one, so pos is 1 there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                pos = 0;
            } else {
                pos = 1;
            }
            Log.i(TAG, "startActivityIntentSender intentSender:" + args[1].toString()
                    + " fillInIntent:" + args[pos + 2]
                    + " resultTo:" + (args[pos + 4] != null ? args[pos + 4].toString() : "null")
                    + " requestCode:" + args[pos + 6]
                    + " flashsMask:" + args[pos + 7]
                    + " flagsValue:" + args[pos + 8]);

            final int requestCode = (Integer) args[pos + 6];
            Intent i = (Intent) args[pos + 2];
            // A missing fill-in intent is replaced by an empty one so the calling info below
            // always has somewhere to go.
            if (i == null) {
                i = new Intent();
                args[pos + 2] = i;
            }

            // The caller's requestCode, result token (as ParcelBinder), flag mask and values, pid,
            // a copy of the fill-in intent and options are packed into one Bundle and attached to
            // the fill-in intent under com.dopen.bridge.pending.calling.info.
            Bundle packedIntent = new Bundle();
            packedIntent.putInt("com.dopen.bridge.pending.calling.requestcode", requestCode);
            packedIntent.putParcelable("com.dopen.bridge.pending.calling.activity.token", new ParcelBinder((IBinder) args[pos + 4]));
            packedIntent.putInt("com.dopen.bridge.pending.calling.flagsmask", (Integer) args[pos + 7]);
            packedIntent.putInt("com.dopen.bridge.pending.calling.flagsvalues", (Integer) args[pos + 8]);
            packedIntent.putInt("com.dopen.bridge.pending.calling.pid", android.os.Process.myPid());
            packedIntent.putParcelable("com.dopen.bridge.pending.calling.fillinintent", (Intent) i.clone());
            if (args.length > 9) {
                packedIntent.putBundle("com.dopen.bridge.pending.calling.options", (Bundle) args[pos + 9]);
            }
            i.putExtra("com.dopen.bridge.pending.calling.info", packedIntent);

            // A non-negative requestCode is replaced by -1 in the outgoing call, so the real code
            // travels only inside that bundle.
            if (requestCode >= 0) {
                args[pos + 6] = -1;
            }

            // FLAG_ACTIVITY_FORWARD_RESULT in the flag values makes the engine mark the caller's
            // token.
            if ((Intent.FLAG_ACTIVITY_FORWARD_RESULT & (Integer) args[pos + 8]) != 0) {
                PluginPackageManager.getInstance().markForwardResult((IBinder) args[pos + 4], DockerClient.getMyUserId());
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        public void afterInvoke(Object receiver, Method method, Object[] args, Object result,
                                HookResult hookResult) {
            // A result of -6 is reported as 0; other values pass through.
            if (result != null && (Integer) result == -6) {//返回固定错误-6
                hookResult.setResult(0);
            }
        }
    }

    private static class StartActivityWithConfigHook extends StartActivityBaseHook {
        public StartActivityWithConfigHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "startActivityWithConfig");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class StartActivityAndWaitHook extends StartActivityBaseHook {
        public StartActivityAndWaitHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "startActivityAndWait");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class StartActivityAsCallerHook extends StartActivityBaseHook {
        public StartActivityAsCallerHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "startActivityAsCaller");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class StartActivityAsUserHook extends StartActivityBaseHook {
        public StartActivityAsUserHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "startActivityAsUser");
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    /**
     * Base for the startActivity family: beforeInvoke applies the launch whitelist and the
     * shared-login redirect, then runs redirectStartActivity from JB_MR2 or
     * redirectStartActivityLegacy below it. Both return true only when the launch is fully handled
     * here, which the caller answers with 0; false means the possibly rewritten arguments go on.
     */
    private static class StartActivityBaseHook extends ActivityIntentHook {
        /**
         * Per-instance state for trackWelcomeIntent; each registered start hook keeps its own
         * flag.
         */
        private boolean welcomeShown = false;

        public StartActivityBaseHook(Context context) {
            super(context);
        }

        /**
         * Expects the platform startActivity layout of at least seven arguments: callingPackage at
         * 1, resultTo at 4, requestCode at 6. Checks run in a fixed order, each ending the launch
         * (true), passing it on (false) or adjusting curIntent; only plugin activities reach the
         * stub rewrite at the end.
         */
        protected boolean redirectStartActivity(Object[] args, int intentIndex) {
            if (intentIndex >= 0 && args != null && args.length > 6 && args.length > intentIndex) {
                final Intent curIntent = (Intent) args[intentIndex];

                // 拦截外部authority。
                if (AuthorityFilter.isBlockedActivity(curIntent)) {
                    // Blocked external activities end the launch as handled.
                    return true;
                }

                // 根据页面显示次数取舍 true: 跳过本次显示
                if (trackWelcomeIntent(curIntent)) {
                    return true;
                }

                // 插件的启动页intent
                if (ActivityTaskManagerHook.StartActivityHook.isPluginLauncherIntent(curIntent)) {
                    return true;
                }

                // the token is only trusted when resultWho and requestCode follow it
                int index = findArgIndex(args, IBinder.class, 1);
                String packageName = null;
                Object token;
                // The search starts at 1, so position 0 never counts; with (caller, pkg, intent,
                // type, resultTo, resultWho, requestCode) the token at 4 is kept because 5 is a
                // non-null String and 6 an Integer.
                if (index > 0) {
                    if (args[index + 1] != null && args[index + 1] instanceof String && args[index + 2] instanceof Integer) {
                        token = args[index];
                    } else {
                        token = null;
                    }
                } else {
                    token = null;
                }

                ComponentName componentName = curIntent.getComponent();
                if (componentName != null) {
                    packageName = componentName.getPackageName();
                }

                if (TextUtils.isEmpty(packageName)) {
                    packageName = curIntent.getPackage();
                }
                // A HOME launch aimed at no package or at a plugin opens the host's home instead
                // and ends the launch.
                if (Intent.ACTION_MAIN.equals(curIntent.getAction()) && curIntent.getCategories() != null
                        && curIntent.getCategories().contains(Intent.CATEGORY_HOME)
                        && (TextUtils.isEmpty(packageName) || isPluginPackage(packageName))) {
                    HomeLauncher.launchHome();
                    return true;
                }

                // An overlay-permission settings request for the plugin package is re-pointed at
                // the host, e.g. "package:plugin.pkg" becomes "package:com.host".
                if (curIntent != null
                        && curIntent.getAction() != null
                        && curIntent.getAction().equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                        && curIntent.getData() != null
                        && curIntent.getData().toString().equals("package:" + DockerClient.getPackageName())) {
                    curIntent.setData(Uri.parse("package:" + context.getPackageName()));
                }

                if (ChooserActivity.isChooserIntent(curIntent)) {
                    // 设为自启动。
                    DockerActivityHelper.markAutoStart(DockerClient.getMyUserId(), context, curIntent);
                    // Chooser intents are marked for auto-start and get caller extras carrying the
                    // result token found above.
                    args[intentIndex] = DockerIntents.addCallerExtras(curIntent, ChooserActivity.class.getName(), (IBinder) token);
                    return false;
                }

                // 阻止自动安装插件应用
                if (handleApkInstall(context, curIntent, DockerClient.getMyUserId())) {
                    return true;
                }

                // 处理快捷方式
                if (ChooserActivity.isViewIntent(curIntent) && !TextUtils.isEmpty(packageName) && !isPluginPackage(packageName)) {
                    // View intents for explicit non-plugin packages are only normalised and sent
                    // on.
                    IntentFixer.fix(curIntent);
                    return false;
                }

                if (ChooserActivity.needsCategoryFix(curIntent)) {
                    ChooserActivity.fixCategory(curIntent);
                }

                if (ChooserActivity.handleSystemIntent(DockerClient.getMyUserId(), context, curIntent)) {
                    args[intentIndex] = curIntent;
                    return false;
                }

                if (ChooserActivity.isBoundProcessActivity(curIntent)) {
                    return false;
                }

                // These four ChooserActivity checks compare the intent with the host package and
                // the running plugin's package; any match sends the launch on unchanged.
                if (ChooserActivity.targetsHost(curIntent, context.getPackageName(), DockerClient.getPackageName())) {
                    return false;
                }

                if (ChooserActivity.isHostReserved(curIntent, context.getPackageName(), DockerClient.getPackageName())) {
                    return false;
                }

                if (ChooserActivity.isHostExempt(curIntent, context.getPackageName(), DockerClient.getPackageName())) {
                    return false;
                }

                if (ChooserActivity.isHostForwarded(curIntent, context.getPackageName(), DockerClient.getPackageName())) {
                    return false;
                }

                // The scheme translation is given the position after the first IBinder searched
                // from 1, recomputed here rather than reusing index.
                ChooserActivity.translateScheme(curIntent, args, findArgIndex(args, IBinder.class, 1) + 1);

                ActivityInfo activityInfo = queryActivityInfo(PluginContextHolder.getCallingUid(), curIntent);
                if (activityInfo != null && isPluginPackage(activityInfo.packageName)) {
                    // startVoiceActivity(callingPackage, pid, uid, intent, ...) has neither resultTo nor requestCode
                    boolean voice = this instanceof StartVoiceActivityHook;
                    // Voice starts use requestCode -1 and no result token; other starts read
                    // requestCode from 6 (null counts as -1) and resultTo from 4.
                    int requestCode = !voice && args[6] != null ? (Integer) args[6] : -1;
                    ActivityInfo stubInfo = resolveTargetActivity(activityInfo, curIntent, voice ? null : (IBinder) args[4], requestCode);
                    if (stubInfo != null) {
                        ComponentName stubComponent = new ComponentName(stubInfo.packageName, stubInfo.name);
                        // The stub intent takes the plugin activity's class name as action and
                        // "<filterHashCode>/<processName>" as type, so stub intents for different
                        // targets differ in their filter fields.
                        Intent intent = new Intent();
                        Log.i(TAG, "ZYActivity Replace %s/%s by %s/%s",
                                activityInfo.packageName, activityInfo.name, stubComponent.getPackageName(), stubComponent.getShortClassName());
                        intent.setComponent(stubComponent);
                        Intent oldIntent = new Intent(curIntent);
                        intent.putExtra("com.dralerio.droidplugin.OldIntent", oldIntent);
                        putTargetLabel(context, intent);
                        intent.addFlags(stubInfo.launchMode);
                        intent.setAction(activityInfo.name);
                        intent.putExtra("target_info", activityInfo);
                        intent.putExtra("target_vuid", PluginPackageManager.getInstance().getVirtualUid(activityInfo.packageName, -1, DockerClient.getMyUserId()));
                        intent.setType(String.valueOf(oldIntent.filterHashCode()) + "/" + activityInfo.processName);
                        if (intent.getExtras() != null) {
                            try {
                                Field mExtras = intent.getClass().getDeclaredField("mExtras");
                                mExtras.setAccessible(true);
                                Bundle data = (Bundle) mExtras.get(intent);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                    Field f = data.getClass().getDeclaredField("");
                                    f.setAccessible(true);
                                    f.setBoolean(data, false);
                                }
                            } catch (Exception e) {
                                // best effort
                            }
                        }

                        // The stub intent replaces the original and the calling package becomes
                        // the host: position 0 for voice starts, 1 otherwise.
                        args[intentIndex] = intent;
                        args[voice ? 0 : 1] = context.getPackageName();
                    } else {
                        Log.w(TAG, "startActivity,replace selectProxyActivity fail");
                    }
                } else {
                    // Non-plugin targets are marked for auto-start and launched unchanged.
                    DockerActivityHelper.markAutoStart(DockerClient.getMyUserId(), context, curIntent);
                }
            }

            return false;
        }

        /**
         * Variant for levels below JB_MR2 and for startNextMatchingActivity: the same early checks
         * without the plugin-launcher, overlay and host checks and without the scheme translation;
         * resultTo and requestCode positions follow the level's layout.
         */
        protected boolean redirectStartActivityLegacy(Object[] args, int intentIndex) {
            if (args != null && args.length > 1 && intentIndex >= 0) {
                final Intent curIntent = (Intent) args[intentIndex];

                // 拦截外部authority。
                if (AuthorityFilter.isBlockedActivity(curIntent)) {
                    return true;
                }

                // 根据页面显示次数取舍 true: 跳过本次显示
                if (trackWelcomeIntent(curIntent)) {
                    return true;
                }

                // the token is only trusted when resultWho and requestCode follow it
                int index = findArgIndex(args, IBinder.class, 1);
                String packageName = null;
                Object token;
                if (index > 0) {
                    if (args[index + 1] != null && args[index + 1] instanceof String && args[index + 2] instanceof Integer) {
                        token = args[index];
                    } else {
                        token = null;
                    }
                } else {
                    token = null;
                }

                ComponentName componentName = curIntent.getComponent();
                if (componentName != null) {
                    packageName = componentName.getPackageName();
                }

                if (TextUtils.isEmpty(packageName)) {
                    packageName = curIntent.getPackage();
                }
                if (Intent.ACTION_MAIN.equals(curIntent.getAction()) && curIntent.getCategories() != null
                        && curIntent.getCategories().contains(Intent.CATEGORY_HOME)
                        && (TextUtils.isEmpty(packageName) || isPluginPackage(packageName))) {
                    HomeLauncher.launchHome();
                    return true;
                }

                if (ChooserActivity.isChooserIntent(curIntent)) {
                    //设为自启动
                    DockerActivityHelper.markAutoStart(DockerClient.getMyUserId(), context, curIntent);
                    args[intentIndex] = DockerIntents.addCallerExtras(curIntent, ChooserActivity.class.getName(), (IBinder) token);
                    return false;
                }

                // 阻止自动安装插件应用
                if (handleApkInstall(context, curIntent, DockerClient.getMyUserId())) {
                    return true;
                }

                // 处理快捷方式
                if (ChooserActivity.isViewIntent(curIntent) && !TextUtils.isEmpty(packageName) && !isPluginPackage(packageName)) {
                    IntentFixer.fix(curIntent);
                    return false;
                }

                if (ChooserActivity.needsCategoryFix(curIntent)) {
                    ChooserActivity.fixCategory(curIntent);
                }

                if (ChooserActivity.handleSystemIntent(DockerClient.getMyUserId(), context, curIntent)) {
                    args[intentIndex] = curIntent;
                    return false;
                }

                if (ChooserActivity.isBoundProcessActivity(curIntent)) {
                    return false;
                }

                ActivityInfo activityInfo = queryActivityInfo(PluginContextHolder.getCallingUid(), curIntent);
                if (activityInfo != null && isPluginPackage(activityInfo.packageName)) {
                    int intentSenderRequestCode;
                    IBinder intentSenderToken;
                    if (this instanceof StartNextMatchingActivityHook) {
                        // startNextMatchingActivity(callingActivity, intent, options) takes no requestCode
                        intentSenderRequestCode = -1;
                        intentSenderToken = (IBinder) args[0];
                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intentSenderRequestCode = (Integer) args[7];
                        intentSenderToken = (IBinder) args[5];
                    } else {
                        intentSenderRequestCode = (Integer) args[5];
                        intentSenderToken = (IBinder) args[3];
                    }
                    ActivityInfo stubInfo = resolveTargetActivity(activityInfo, curIntent, intentSenderToken, intentSenderRequestCode);
                    if (stubInfo != null) {
                        ComponentName stubComponent = new ComponentName(stubInfo.packageName, stubInfo.name);
                        Intent intent = new Intent();
                        intent.setComponent(stubComponent);
                        // Unlike the newer path, the original intent object itself is stored
                        // rather than a copy, no label extras are added and the calling package is
                        // not rewritten.
                        intent.putExtra("com.dralerio.droidplugin.OldIntent", curIntent);
                        intent.putExtra("target_info", activityInfo);
                        intent.putExtra("target_vuid", PluginPackageManager.getInstance().getVirtualUid(activityInfo.packageName, -1, DockerClient.getMyUserId()));
                        intent.addFlags(stubInfo.launchMode);
                        intent.setAction(activityInfo.name);
                        intent.setType(String.valueOf(curIntent.filterHashCode()) + "/" + activityInfo.processName);
                        args[intentIndex] = intent;
                    } else {
                        Log.w(TAG, "startActivity,replace selectProxyActivity fail");
                    }
                } else if (curIntent != null) {
                    DockerActivityHelper.markAutoStart(DockerClient.getMyUserId(), context, curIntent);
                }
            }

            return false;
        }

        /**
         * Returns true to skip every second consecutive launch of one hard-coded package and class
         * pair: the first sets welcomeShown, the next clears it and is skipped, so X, X, X gives
         * shown, skipped, shown. An app-lock action of
         * MSDocker.sHostPackageNamOfExternalInstallPlugin leaves the flag as it is; any other
         * launch, or one with no package, resets it.
         */
        private boolean trackWelcomeIntent(Intent intent) {

            boolean skipThis = false;

            String targetPkg = intent.getPackage();
            ComponentName comp = intent.getComponent();
            if (TextUtils.isEmpty(targetPkg) && comp != null) {
                targetPkg = comp.getPackageName();
            }

            if (!TextUtils.isEmpty(targetPkg)) {
                String action = intent.getAction();
                String targetCls = (comp != null ? comp.getClassName() : null);
                if (targetPkg.equals("com.tencent.mm")
                        && "com.tencent.mm.plugin.account.ui.WelcomeActivity".equals(targetCls)) {
                    if (welcomeShown) {
                        welcomeShown = false;
                        skipThis = true;
                    } else {
                        welcomeShown = true;
                    }
                } else if (targetPkg.equals(MSDocker.sHostPackageNamOfExternalInstallPlugin)
                        && (MSDocker.sHostPackageNamOfExternalInstallPlugin + ".action.app_lock").equals(action)) {
                } else {
                    welcomeShown = false;
                }
            } else {
                welcomeShown = false;
            }

            return skipThis;
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "startActivity");
            final int intentIndex = findIntentArgIndex(args);
            // Without shared login, an intent rejected by LaunchWhitelist is answered with -1 at
            // once. With shared login, a true redirectSharedLogin skips both redirects and goes
            // straight to super.
            if (!MSDocker.isShareLoginPayAcrossUserEnabled) {
                if (args != null && args.length > 1 && intentIndex >= 0) {
                    if (!LaunchWhitelist.isAllowed((Intent) args[intentIndex])) {
                        hookResult.setResult(-1);
                        return true;
                    }
                }
            }

            if (MSDocker.isShareLoginPayAcrossUserEnabled) {
                if (redirectSharedLogin(args, intentIndex)) return super.beforeInvoke(receiver, method, args, hookResult);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (redirectStartActivityLegacy(args, intentIndex)) {
                    hookResult.setResult(0);
                    return true;
                }
            } else {
                if (redirectStartActivity(args, intentIndex)) {
                    hookResult.setResult(0);
                    return true;
                }
            }

            return super.beforeInvoke(receiver, method, args, hookResult);
        }

        @Override
        protected int getHookOrder() {
            // Returns 1 from JB_MR2, -1 before.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? 1 : -1;
        }
    }

    private class AsBinderHook extends MethodHook {
        public AsBinderHook(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            // asBinder is answered with the binder captured in the outer constructor.
            hookResult.setResult(ActivityManagerHook.this.binder);
            return true;
        }
    }

    private static class ShouldUpRecreateTaskHook extends DefaultHookHandler {
        public ShouldUpRecreateTaskHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            // Every call is answered with false.
            hookResult.setResult(false);
            return true;
        }
    }

    private static class UnregisterUidObserverHook extends MethodHook {
        public UnregisterUidObserverHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            // Unregistration is answered with null and returns true.
            hookResult.setResult(null);
            return true;
        }
    }

    private static class RegisterUidObserverHook extends MethodHook {
        public RegisterUidObserverHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            // Registration is answered with null and returns true.
            hookResult.setResult(null);
            return true;
        }
    }

    private static class GetPackageProcessStateHook extends MethodHook {
        public GetPackageProcessStateHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // Searches the engine's process list for args[0]; the first process whose pkgList
            // contains that package (case-insensitive) decides the answer. Importance is mapped to
            // the fixed state numbers below; FOREGROUND keeps the initial 0 and unlisted values
            // pass through unchanged, e.g. IMPORTANCE_SERVICE gives 10. With no matching process
            // the call goes to super.
            if (args != null && args.length > 0) {
                int state = 0;
                String packageName = (String) args[0];
                for (ActivityManager.RunningAppProcessInfo info : PluginPackageManager.getInstance()
                        .getRunningAppProcesses(packageName, DockerClient.getMyUserId())) {
                    if (info.pkgList != null) {
                        for (String pkg : info.pkgList) {
                            if (pkg.equalsIgnoreCase(packageName)) {
                                // maps process importance to a process state
                                int importance = info.importance;
                                if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE) {
                                    state = -1;
                                } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) {
                                    state = 12;
                                } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                                    state = 10;
                                } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE_PRE_26) {
                                    state = 9;
                                } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26) {
                                    state = 7;
                                } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                    state = 6;
                                } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING_PRE_28) {
                                    state = 5;
                                } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) {
                                    state = 4;
                                } else if (importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                    state = importance;
                                }
                                hookResult.setResult(state);
                                return true;
                            }
                        }
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class TargetTaskAffinityMatchesActivityHook extends MethodHook {
        public TargetTaskAffinityMatchesActivityHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // Answers true whenever args[0] is an IBinder.
            if (args != null && args.length > 0 && args[0] instanceof IBinder) {
                hookResult.setResult(true);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, hookResult);
        }
    }

    private static class HandleApplicationCrashHook extends MethodHook {
        public HandleApplicationCrashHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            if (args != null && args.length > 1) {
                // The crash info in args[1] goes to CrashReporter, then the process exits with
                // status 0 inside the hook, so the lines after System.exit are not reached.
                CrashReporter.report(args[1]);
            }
            hookResult.setResult(null);
            System.exit(0);
            return true;
        }
    }

    private static class AddPackageDependencyHook extends MethodHook {
        public AddPackageDependencyHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult hookResult) {
            // Every dependency registration is answered with null and returns true.
            hookResult.setResult(null);
            return true;
        }
    }
}
