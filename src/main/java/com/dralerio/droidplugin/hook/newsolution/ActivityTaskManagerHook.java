/*
 * Intercepts calls on a binder interface for starting, finishing and querying activities and
 * tasks, so that activities of installed plugin packages are launched through stub activities
 * declared by the host and plugin package names are swapped for the host's. registerHooks fills
 * the inherited hooks map keyed by method name, and each hook works in one of two ways:
 * beforeInvoke rewrites the args array in place, or it sets a result and returns true. afterInvoke
 * may replace the value the call returned. Start requests pass a chain of filters, covering
 * blocked intents, HOME, chooser, APK install, system and host-targeted intents. Intents that
 * still resolve to a plugin activity are then replaced by a proxy Intent, which names the stub and
 * carries the original intent and the target's ActivityInfo as extras. Two pieces of state are
 * kept: the binder captured at construction, and a per-instance welcome flag in each start hook.
 */
package com.dralerio.droidplugin.hook.newsolution;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.internal.os.ParcelBinder;
import com.dralerio.droidplugin.R;
import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.core.ActivityStackManager;
import com.dralerio.droidplugin.core.IntentFixer;
import com.dralerio.droidplugin.core.PluginContextHolder;
import com.dralerio.droidplugin.hook.MethodHook;
import com.dralerio.droidplugin.hook.NativeHookFactory;
import com.dralerio.droidplugin.hook.handle.ActivityIntentHook;
import com.dralerio.droidplugin.hook.handle.ArgumentIndexHook;
import com.dralerio.droidplugin.hook.handle.DefaultHookHandler;
import com.dralerio.droidplugin.hook.handle.PluginInstrumentation;
import com.dralerio.droidplugin.pm.PluginPackageManager;
import com.dralerio.droidplugin.utils.ComponentUtils;
import com.dralerio.droidplugin.utils.SystemUtils;
import com.dralerio.droidplugin.utils.TaskDescriptionUtils;
import com.dralerio.helper.Log;
import com.qihoo.msdocker.MSDocker;
import com.qihoo.view.ChooserActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import lanrovex.HomeLauncher;
import lanrovex.ActivityToken;
import lanrovex.AuthorityFilter;
import lanrovex.DockerActivityHelper;
import lanrovex.DockerIntents;
import lanrovex.LaunchWhitelist;

/** Hook of IActivityTaskManager (API 29 on) and of IActivityClientController (API 31 on). */
public class ActivityTaskManagerHook extends BinderHook {
    /**
     * Shared log tag; the nested hooks are static classes and read it directly.
     */
    private static final String TAG = "ActivityTaskManagerHook";
    /**
     * Binder of the wrapped interface, taken once in the constructor; AsBinderHook returns it,
     * which is why that hook is an inner (non-static) class.
     */
    private final IBinder binder;

    /**
     * Enabled on every SDK level; SDK checks are made inside the individual hooks instead.
     */
    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * base must be non-null, because asBinder is called on it immediately to fill the binder
     * field.
     */
    public ActivityTaskManagerHook(Context context, IInterface base) {
        super(context, base);
        binder = base.asBinder();
    }

    /**
     * Keys must equal the intercepted interface's method names exactly. A method with no key here
     * gets none of these hooks. Every key below is distinct, so no registration overwrites
     * another.
     */
    @Override
    protected void registerHooks() {
        hooks.put("asBinder", new AsBinderHook(context));

        hooks.put("startActivity", new StartActivityHook(context));
        hooks.put("startActivities", new StartActivitiesHook(context));

        hooks.put("startActivityAsUser", new StartActivityAsUserHook(context));
        hooks.put("startActivityAsCaller", new StartActivityAsCallerHook(context));
        hooks.put("startActivityAndWait", new StartActivityAndWaitHook(context));
        hooks.put("startActivityWithConfig", new StartActivityWithConfigHook(context));
        hooks.put("startActivityIntentSender", new StartActivityIntentSenderHook(context));
        hooks.put("startVoiceActivity", new StartVoiceActivityHook(context));
        hooks.put("startNextMatchingActivity", new StartNextMatchingActivityHook(context));
        hooks.put("startActivityFromRecents", new StartActivityFromRecentsHook(context));

        hooks.put("finishActivity", new FinishActivityHook(context));
        hooks.put("finishActivityAffinity", new FinishActivityAffinityHook(context));
        hooks.put("moveActivityTaskToBack", new MoveActivityTaskToBackHook(context));
        hooks.put("getCallingPackage", new GetCallingPackageHook(context));
        hooks.put("getCallingActivity", new GetCallingActivityHook(context));

        hooks.put("getAppTasks", new GetAppTasksHook(context));
        hooks.put("addAppTask", new AddAppTaskHook(context));

        hooks.put("getTasks", new GetTasksHook(context));
        hooks.put("getActivityClassForToken", new GetActivityClassForTokenHook(context));
        hooks.put("getPackageForToken", new GetPackageForTokenHook(context));

        hooks.put("getPackageScreenCompatMode", new GetPackageScreenCompatModeHook(context));
        hooks.put("setPackageScreenCompatMode", new SetPackageScreenCompatModeHook(context));
        hooks.put("getPackageAskScreenCompat", new GetPackageAskScreenCompatHook(context));
        hooks.put("setPackageAskScreenCompat", new SetPackageAskScreenCompatHook(context));

        hooks.put("navigateUpTo", new NavigateUpToHook(context));
        hooks.put("shouldUpRecreateTask", new ShouldUpRecreateTaskHook(context));

        hooks.put("updateConfiguration", new UpdateConfigurationHook(context));

        // moveTaskToFront gets the generic SdkVariantHook built with the integer 1 rather than a
        // dedicated class in this file.
        hooks.put("moveTaskToFront", new MethodHook.SdkVariantHook(context, 1));

        // requestAssistDataForTask is registered only from Android 12 (S) onward, with
        // SdkVariantHook built with 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hooks.put("requestAssistDataForTask", new MethodHook.SdkVariantHook(context, 2));
        }

        hooks.put("setTaskDescription", new SetTaskDescriptionHook(context));
    }

    /**
     * Returns the host stub ActivityInfo chosen for a plugin activity, or null when intent is null
     * or stub selection throws. activityInfo is modified in place: for activities flagged
     * FLAG_MULTIPROCESS its processName becomes the current client process name (when that is
     * non-empty) before the stub is selected. activityInfo must be non-null whenever intent is
     * non-null.
     */
    private static ActivityInfo resolveTargetActivity(ActivityInfo activityInfo, Intent intent, IBinder binder, int requestCode) {
        ActivityInfo info = null;
        if (intent == null) {
            return info;
        }
        try {
            if ((activityInfo.flags & ActivityInfo.FLAG_MULTIPROCESS) != 0) {
                String process = DockerClient.getProcessName();
                if (!TextUtils.isEmpty(process)) {
                    activityInfo.processName = process;
                }
            }
            //获取到壳中占位的ActivityInfo
            info = PluginPackageManager.getInstance().selectStubActivity(activityInfo, intent, binder, requestCode, DockerClient.getMyUserId());
        } catch (Exception e) {
            // Any failure becomes null; callers then log a failed replacement and let the original
            // intent go to the system unchanged.
            info = null;
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Adds display extras to a proxy intent: a target index of 1, the current plugin package name,
     * and a label made from the plugin's application label followed by the host's app_title string
     * in full-width parentheses. All exceptions are swallowed. If getApplicationInfo throws (for
     * example when the host PackageManager cannot see the plugin package), only the index extra
     * has been added by then.
     */
    private static void putTargetExtras(Context context, Intent intent) {

        try {
            PackageManager pm = context.getPackageManager();

            intent.putExtra("com.qihoo.msdocker.target.index", 1);

            ApplicationInfo ai = pm.getApplicationInfo(DockerClient.getPackageName(), 0);

            intent.putExtra("com.qihoo.msdocker.target.pkgname", DockerClient.getPackageName());
            CharSequence appName = pm.getApplicationLabel(ai);
            pm.getApplicationIcon(DockerClient.getPackageName());

            String title = context.getResources().getString(R.string.app_title);
            // Example: label "Notes" with app_title "Clone" gives the extra "Notes（Clone）"; a null
            // label adds no label extra.
            if (appName != null) {
                intent.putExtra("com.qihoo.msdocker.target.label", appName.toString() + "（" + title + "）");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the position of the first non-null Intent in args, or -1 for null or empty args or
     * when no Intent is present. Example: {thread, "pkg", intent, "type"} gives 2; any later
     * Intent is ignored.
     */
    private static int findIntentArgIndex(Object[] args) {
        if (args != null && args.length > 0) {
            int count = 0;
            for (Object object : args) {
                if (object != null && (object instanceof Intent)) {
                    return count;
                }
                count++;
            }
        }
        return -1;
    }

    //通过intent查找出对应的ActivityInfo
    private static ActivityInfo queryActivityInfo(int callingUid, Intent intent) {
        return PluginPackageManager.getInstance().resolveActivityInfo(callingUid, intent, 0, DockerClient.getMyUserId());
    }

    //判断该packageName是否是插件
    private static boolean isPluginPackage(String packageName) {
        return PluginPackageManager.getInstance().isPluginInstalled(packageName, DockerClient.getMyUserId());
    }

    /**
     * Turns an APK view/install request for a file: URI into a start of the internal upgrade
     * action, passing the current client package and the apk path after
     * NativeHookFactory.nativeReplacePath maps it. Returns true only when that upgrade start is
     * attempted. Every other case returns false and lets the caller continue: wrong action or MIME
     * type, missing data, non-file scheme, empty package, package not installed, or install type
     * other than 2. Exceptions are logged.
     */
    private static boolean handleApkInstall(Context context, Intent intent, int userId) {
        if (intent == null) {
            return false;
        }
        try {
            String action = intent.getAction();
            String mimeType = intent.getType();
            // The action must be VIEW or INSTALL_PACKAGE, and the MIME type is compared ignoring
            // case.
            if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_INSTALL_PACKAGE.equals(action)) && "application/vnd.android.package-archive".equalsIgnoreCase(mimeType)) {
                Uri data = intent.getData();
                if (data == null) {
                    return false;
                }
                String scheme = data.getScheme();
                String apkFile = null;
                // Only the file scheme yields a path; for content: or any other scheme apkFile
                // stays null and the method returns false.
                if ("file".equals(scheme)) {
                    apkFile = data.getPath();
                }
                if (!TextUtils.isEmpty(apkFile)) {
                    String pkgName = DockerClient.getPackageName();
                    String nativeReplacePath = NativeHookFactory.nativeReplacePath(apkFile);
                    if (!TextUtils.isEmpty(pkgName)) {
                        int state = PluginPackageManager.getInstance().getInstallType(pkgName, userId);
                        // Both conditions are needed: the package must be installed for this user
                        // and its install type must be exactly 2.
                        if (PluginPackageManager.getInstance().isPluginInstalled(pkgName, userId) && state == 2) {
                            try {
                                Intent installIntent = new Intent();
                                installIntent.setAction("com.dralerio.droidplugin.action.internal_apk_upgrade");
                                installIntent.putExtra("pkg_name", pkgName);
                                installIntent.putExtra("file_path", nativeReplacePath);

                                // NEW_TASK is required because context is not guaranteed to be an
                                // Activity, and Android rejects activity starts from other
                                // contexts without it.
                                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                context.startActivity(installIntent);
                            } catch (Exception e) {
                                Log.e(TAG, "" + e);
                            }
                            // the upgrade was handed to the internal upgrade activity
                            return true;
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
     * Answers asBinder with the binder captured at construction and returns true, so this hook
     * supplies the value itself.
     */
    private class AsBinderHook extends MethodHook {
        public AsBinderHook(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) {
            result.setResult(binder);
            return true;
        }
    }

    /**
     * Base of every single-intent start hook. It holds both redirect chains, and the subclasses
     * pick a chain or reuse beforeInvoke as a whole. welcomePending is per instance, so each
     * registered start hook keeps its own alternation state.
     */
    static class StartActivityHook extends ActivityIntentHook {
        /**
         * Set after one start of the tracked welcome activity; the next matching start is
         * swallowed and clears it again.
         */
        private boolean welcomePending = false;

        public StartActivityHook(Context context) {
            super(context);
        }

        /**
         * Returns true when the start is fully dealt with here and the real call must be skipped
         * (callers then answer 0). Returns false to let the call proceed, possibly with args
         * rewritten in place. It needs more than 6 args and a valid index; otherwise nothing is
         * checked and false is returned.
         */
        protected boolean redirectStartActivity(Object[] args, int index) {
            if (index >= 0 && args != null && args.length > 6 && args.length > index) {
                Intent intent = (Intent) args[index];

                // A blocked intent returns true, so no activity starts and the caller sees the
                // code set by beforeInvoke.
                if (AuthorityFilter.isBlockedActivity(intent)) {
                    return true;
                }

                if (trackWelcomeIntent(intent)) {
                    return true;
                }

                if (isPluginLauncherIntent(intent)) {
                    return true;
                }

                //下面这段代码是为了强制startActivityForResult设置callingPackage属性的，否则该值会为null，合理的值应该是startActivityForResult调用者上下文的包名。
                int iBinderIndex = findArgIndex(args, IBinder.class, 1);
                Object caller = null;
                if (iBinderIndex > 0) {
                    if (args[iBinderIndex + 1] != null && (args[iBinderIndex + 1] instanceof String)) {
                        //callingPackage
                        if (args[iBinderIndex + 2] instanceof Integer) {
                            // ReqCode
                            caller = args[iBinderIndex];
                        }
                    }
                }
                // The target package comes from the explicit component first and falls back to the
                // intent's package; both may be empty for implicit intents.
                ComponentName componentName = intent.getComponent();
                String targetPkg = null;
                if (componentName != null) {
                    targetPkg = componentName.getPackageName();
                }
                if (TextUtils.isEmpty(targetPkg)) {
                    targetPkg = intent.getPackage();
                }
                // HOME intent aimed at no package or at a plugin
                if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_HOME)) {
                    // HomeLauncher.launchHome runs instead and true is returned, so the real start
                    // is skipped. A HOME intent naming a non-plugin package continues down the
                    // chain.
                    if (TextUtils.isEmpty(targetPkg) || isPluginPackage(targetPkg)) {
                        HomeLauncher.launchHome();
                        return true;
                    }
                }

                // overlay permission requests for the plugin are pointed at the host package
                if (intent != null && intent.getAction() != null && intent.getAction().equals("android.settings.action.MANAGE_OVERLAY_PERMISSION")
                        && intent.getData() != null && intent.getData().toString().equals("package:" + DockerClient.getPackageName())
                ) {
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                }

                // Chooser intents are recorded by markAutoStart. They are stored back with caller
                // extras (ChooserActivity's class name and the caller token, possibly null) and
                // sent on to the system without stub replacement.
                if (ChooserActivity.isChooserIntent(intent)) {
                    //上报行为数据opl
                    DockerActivityHelper.markAutoStart(DockerClient.getMyUserId(), context, intent);
                    args[index] = DockerIntents.addCallerExtras(intent, ChooserActivity.class.getName(), (IBinder) caller);
                    return false;
                }
                // This check runs before the view-intent check, so a view of an APK file is
                // handled as an install even when it names a package.
                if (handleApkInstall(context, intent, DockerClient.getMyUserId())) {
                    return true;
                }

                // A view intent explicitly aimed at a non-plugin package is adjusted by
                // IntentFixer and sent on. One with no package, or with a plugin package, keeps
                // going through the chain.
                if (ChooserActivity.isViewIntent(intent)) {
                    if (!TextUtils.isEmpty(targetPkg) && !isPluginPackage(targetPkg)) {
                        IntentFixer.fix(intent);
                        return false;
                    }
                }
                // The category fix does not end the chain; the fixed intent is still checked by
                // the steps below.
                if (ChooserActivity.needsCategoryFix(intent)) {
                    ChooserActivity.fixCategory(intent);
                }
                // handleSystemIntent may alter intent in place; writing it back keeps the args
                // slot on that object, and the real start proceeds without stub replacement.
                if (ChooserActivity.handleSystemIntent(DockerClient.getMyUserId(), context, intent)) {
                    args[index] = intent;
                    return false;
                }
                if (ChooserActivity.isBoundProcessActivity(intent)) {
                    return false;//插件绑定进程的activity
                }
                // Each host check gets the host and plugin package names, and any match lets the
                // start go ahead untouched. Because every match returns false, their order only
                // decides which check answers first.
                if (ChooserActivity.targetsHost(intent, context.getPackageName(), DockerClient.getPackageName())) {
                    return false;
                }
                if (ChooserActivity.isHostReserved(intent, context.getPackageName(), DockerClient.getPackageName())) {
                    return false;
                }
                if (ChooserActivity.isHostExempt(intent, context.getPackageName(), DockerClient.getPackageName())) {
                    return false;
                }
                if (ChooserActivity.isHostForwarded(intent, context.getPackageName(), DockerClient.getPackageName())) {
                    return false;
                }
                if (ChooserActivity.isHostSystemIntent(intent, context.getPackageName(), DockerClient.getPackageName())) {
                    return false;
                }
                if (ChooserActivity.isHostDirectIntent(intent, context.getPackageName(), DockerClient.getPackageName())) {
                    return false;
                }

                // Only an intent that resolves to an activity of an installed plugin package is
                // swapped for a stub. Everything else is recorded by markAutoStart and started as
                // it is.
                ActivityInfo info = queryActivityInfo(PluginContextHolder.getCallingUid(), intent);
                if (info != null && isPluginPackage(info.packageName)) {
                    IBinder resultTo;
                    ActivityInfo activityInfo;
                    int requestCode = -1;
                    // startVoiceActivity(callingPackage, ...) has neither resultTo nor requestCode
                    boolean voice = this instanceof StartVoiceActivityHook;
                    if (voice) {
                        activityInfo = resolveTargetActivity(info, intent, null, requestCode);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        requestCode = args[7] != null ? (Integer) args[7] : -1;
                        resultTo = (IBinder) args[5];
                        activityInfo = resolveTargetActivity(info, intent, resultTo, requestCode);
                    } else {
                        requestCode = args[6] != null ? (Integer) args[6] : -1;
                        resultTo = (IBinder) args[4];
                        activityInfo = resolveTargetActivity(info, intent, resultTo, requestCode);
                    }

                    if (activityInfo != null) {
                        // The stub component is built from the selected host ActivityInfo, not
                        // from the plugin's info.
                        ComponentName stubComponent = new ComponentName(activityInfo.packageName, activityInfo.name);

                        Log.i(TAG, "ZYActivity Replace %s/%s by %s/%s", info.packageName, info.name, stubComponent.getPackageName(), stubComponent.getShortClassName());

                        // The proxy starts empty apart from the stub component. The original is
                        // copied with the Intent copy constructor before being stored under
                        // OldIntent, so the copy taken here is what the extra holds.
                        Intent fixIntent = new Intent();
                        fixIntent.setComponent(stubComponent);

                        Intent wrapperIntent = new Intent(intent);

                        fixIntent.putExtra("com.dralerio.droidplugin.OldIntent", wrapperIntent);

                        // Extras are added in this order, so a failure inside putTargetExtras
                        // still leaves the OldIntent extra in place.
                        putTargetExtras(context, fixIntent);

                        fixIntent.addFlags(activityInfo.launchMode);
                        // the target class name keeps proxy intents for different targets apart
                        fixIntent.setAction(info.name);

                        // target_info holds the resolved plugin ActivityInfo. target_vuid holds
                        // its virtual uid from getVirtualUid with -1 under the current user.
                        fixIntent.putExtra("target_info", info);
                        fixIntent.putExtra("target_vuid", PluginPackageManager.getInstance().getVirtualUid(info.packageName, -1, DockerClient.getMyUserId()));

                        // The type joins the original's filterHashCode and the plugin process
                        // name, for example "12345/com.example:remote". Because type takes part in
                        // Intent filter equality, proxies for differently-filtered originals or
                        // different processes do not compare equal even though they share a stub
                        // component.
                        fixIntent.setType(String.valueOf(wrapperIntent.filterHashCode()) + "/" + info.processName);

                        // before Android P, clear a flag on the extras bundle via reflection
                        if (fixIntent.getExtras() != null) {
                            try {
                                Field extrasField = fixIntent.getClass().getDeclaredField("mExtras");
                                extrasField.setAccessible(true);
                                Bundle bundle = (Bundle) extrasField.get(fixIntent);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                    Field flagField = bundle.getClass().getDeclaredField("");
                                    flagField.setAccessible(true);
                                    flagField.setBoolean(bundle, false);
                                }
                            } catch (Exception ee) {

                            }
                        }

                        // The calling-package slot is set to the host package: slot 0 for
                        // startVoiceActivity, whose signature begins with it, and slot 1 for the
                        // other signatures.
                        args[index] = fixIntent;
                        args[voice ? 0 : 1] = context.getPackageName();
                    } else {
                        // No stub was found, so args stay as they were and the original plugin
                        // intent goes to the system.
                        Log.w(TAG, "startActivity,replace selectProxyActivity fail");
                    }
                } else {
                    //上报行为数据opl
                    DockerActivityHelper.markAutoStart(DockerClient.getMyUserId(), context, intent);
                }
            }
            // Every path that gets here returns false; any replacement has already been written
            // into args.
            return false;
        }

        /**
         * Chain for older signatures, used below Android 4.3 and by startNextMatchingActivity. It
         * needs only more than one arg and a valid index. Compared with redirectStartActivity, it
         * omits the overlay-permission rewrite and the six host checks, adds no target extras,
         * leaves the calling package alone, and stores the original intent itself rather than a
         * copy.
         */
        protected boolean redirectStartActivityLegacy(Object[] args, int index) {
            if (args != null && args.length > 1 && index >= 0) {
                Intent intent = (Intent) args[index];
                if (AuthorityFilter.isBlockedActivity(intent)) {
                    return true;
                }

                if (trackWelcomeIntent(intent)) {
                    return true;
                }
                if (isPluginLauncherIntent(intent)) {
                    return true;
                }
                int iBinderIndex = findArgIndex(args, IBinder.class, 1);
                Object caller = null;
                if (iBinderIndex > 0) {
                    if (args[iBinderIndex + 1] != null && (args[iBinderIndex + 1] instanceof String)) {
                        //callingPackage
                        if (args[iBinderIndex + 2] instanceof Integer) {
                            // ReqCode
                            caller = args[iBinderIndex];
                        }
                    }
                }
                ComponentName componentName = intent.getComponent();
                String targetPkg = null;
                if (componentName != null) {
                    targetPkg = componentName.getPackageName();
                }
                if (TextUtils.isEmpty(targetPkg)) {
                    targetPkg = intent.getPackage();
                }

                // HOME intent aimed at no package or at a plugin
                if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_HOME)) {
                    if (TextUtils.isEmpty(targetPkg) || isPluginPackage(targetPkg)) {
                        HomeLauncher.launchHome();
                        return true;
                    }
                }

                if (ChooserActivity.isChooserIntent(intent)) {
                    //上报行为数据opl
                    DockerActivityHelper.markAutoStart(DockerClient.getMyUserId(), context, intent);
                    args[index] = DockerIntents.addCallerExtras(intent, ChooserActivity.class.getName(), (IBinder) caller);
                    return false;
                }

                if (handleApkInstall(context, intent, DockerClient.getMyUserId())) {
                    return true;
                }

                if (ChooserActivity.isViewIntent(intent)) {
                    if (!TextUtils.isEmpty(targetPkg) && !isPluginPackage(targetPkg)) {
                        IntentFixer.fix(intent);
                        return false;
                    }
                }
                if (ChooserActivity.needsCategoryFix(intent)) {
                    ChooserActivity.fixCategory(intent);
                }

                if (ChooserActivity.handleSystemIntent(DockerClient.getMyUserId(), context, intent)) {
                    args[index] = intent;
                    return false;
                }

                if (ChooserActivity.isBoundProcessActivity(intent)) {
                    return false;//插件绑定进程的activity
                }

                ActivityInfo info = queryActivityInfo(PluginContextHolder.getCallingUid(), intent);//尝试在宿主中找这个Activity
                //这个分支表示查询壳中的占位信息里面有这个类名，然后其真实包名不是壳，说明这是一个被壳管理的插件。
                if (info != null && isPluginPackage(info.packageName)) {

                    IBinder resultTo;
                    ActivityInfo activityInfo;

                    // startNextMatchingActivity is detected by type because it shares this chain
                    // but has a different argument layout.
                    if (this instanceof StartNextMatchingActivityHook) {
                        // startNextMatchingActivity(callingActivity, intent, options) takes no requestCode
                        resultTo = (IBinder) args[0];
                        activityInfo = resolveTargetActivity(info, intent, resultTo, -1);
                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        int requestCode = (Integer) args[7];
                        resultTo = (IBinder) args[5];
                        activityInfo = resolveTargetActivity(info, intent, resultTo, requestCode);
                    } else {
                        int requestCode = (Integer) args[5];
                        resultTo = (IBinder) args[3];
                        activityInfo = resolveTargetActivity(info, intent, resultTo, requestCode);
                    }
                    if (activityInfo != null) {
                        ComponentName stubComponent = new ComponentName(activityInfo.packageName, activityInfo.name);

                        Intent fixIntent = new Intent();
                        fixIntent.setComponent(stubComponent);
                        // Unlike the newer chain, the caller's own Intent object is stored under
                        // OldIntent, not a copy.
                        fixIntent.putExtra("com.dralerio.droidplugin.OldIntent", intent);

                        fixIntent.putExtra("target_info", info);
                        fixIntent.putExtra("target_vuid", PluginPackageManager.getInstance().getVirtualUid(info.packageName, -1, DockerClient.getMyUserId()));

                        fixIntent.addFlags(activityInfo.launchMode);
                        fixIntent.setAction(info.name);
                        fixIntent.setType(String.valueOf(intent.filterHashCode()) + "/" + info.processName);

                        args[index] = fixIntent;
                    } else {
                        Log.w(TAG, "startActivity,replace selectProxyActivity fail");
                    }
                } else {
                    //上报行为数据opl
                    if (intent != null) {
                        DockerActivityHelper.markAutoStart(DockerClient.getMyUserId(), context, intent);
                    }
                }
            }
            return false;
        }


        // whether the intent targets the launcher component
        static boolean isPluginLauncherIntent(Intent intent) {
            if (intent == null) {
                return false;
            }

            if (!SystemUtils.isPluginLauncherSupported()) {
                return false;
            }

            ComponentName componentName = intent.getComponent();
            if (componentName != null) {
                String className = componentName.getClassName();
                if (ComponentUtils.decode("").equals(className)) {
                    return true;
                }
            }

            return false;
        }

        // swallows every second consecutive start of the welcome activity
        private boolean trackWelcomeIntent(Intent intent) {
            String pkg = intent.getPackage();
            ComponentName cn = intent.getComponent();
            if (TextUtils.isEmpty(pkg)) {
                if (cn != null) {
                    pkg = cn.getPackageName();
                }
            }

            if (!TextUtils.isEmpty(pkg)) {
                String action = intent.getAction();
                String className = null;
                if (cn != null) {
                    className = cn.getClassName();
                }

                if ((pkg.equals("com.tencent.mm")) && "com.tencent.mm.plugin.account.ui.WelcomeActivity".equals(className)) {
                    if (welcomePending) {
                        welcomePending = false;
                        return true;
                    } else {
                        welcomePending = true;
                    }
                } else if (pkg.equals(MSDocker.sHostPackageNamOfExternalInstallPlugin) && (MSDocker.sHostPackageNamOfExternalInstallPlugin + ".action.app_lock").equals(action)) {

                } else {
                    welcomePending = false;
                }

            } else {
                welcomePending = false;
            }
            return false;
        }

        /**
         * Runs in this order: find the Intent, strip one start flag on R and later, apply either
         * the launch whitelist or the shared-login redirect, then run the redirect chain for the
         * SDK level. A start handled locally is answered 0; a whitelist refusal is answered -1. In
         * every other case the call continues through the parent hook with the possibly rewritten
         * args.
         */
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {

            Log.i(TAG, "startActivity");

            int index = findIntentArgIndex(args);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // clear the lowest start flag bit
                if (args[8] instanceof Integer) {
                    // Only that bit is cleared and other bits are kept; for example, a value with
                    // only START_FLAG_ONLY_IF_NEEDED set becomes 0.
                    if (((Integer) args[8] & ActivityManager.START_FLAG_ONLY_IF_NEEDED) != 0) {
                        args[8] = (Integer) args[8] & ~ActivityManager.START_FLAG_ONLY_IF_NEEDED;
                    }
                }
            }

            // With shared login off, an intent that LaunchWhitelist rejects is refused with -1
            // before any redirect or filtering runs.
            if (!MSDocker.isShareLoginPayAcrossUserEnabled) {
                if (args != null && args.length > 1 && index >= 0) {
                    if (!LaunchWhitelist.isAllowed((Intent) args[index])) {
                        result.setResult(-1);
                        return true;
                    }
                }
            }


            // With shared login on and redirectSharedLogin accepting, the normal redirect chains
            // are skipped and the call continues with the args that redirect left.
            if (MSDocker.isShareLoginPayAcrossUserEnabled && redirectSharedLogin(args, index)) {
                return super.beforeInvoke(receiver, method, args, result);
            }

            // Below Android 4.3 the legacy layout is used; from 4.3 on, the newer chain is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (redirectStartActivityLegacy(args, index)) {
                    result.setResult(0);
                    return true;
                }
            } else {
                if (redirectStartActivity(args, index)) {
                    result.setResult(0);
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, result);
        }

        @Override
        protected int getHookOrder() {
            // Reports order 1 from Android 4.3 (JELLY_BEAN_MR2) onward and -1 before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return 1;
            }
            return -1;
        }
    }

    /**
     * Handles startActivities batches. The calling package is forced to the host. Each element
     * resolving to a plugin activity is replaced in the caller's own array by a proxy naming a
     * stub, and other non-null intents go through IntentFixer. The batch is always forwarded
     * afterwards, and nothing is answered locally. Requires Android 4.0.3 or later; older levels
     * pass straight through.
     */
    private static class StartActivitiesHook extends ArgumentIndexHook {

        StartActivitiesHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "startActivities");


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //            public final int startActivities(IApplicationThread caller, String callingPackage,
                //                    Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options,
                //                    int userId)
                if (args != null && args.length > 1 && args[1] instanceof String) {
                    if (args[1] == null) {
                        args[1] = context.getPackageName();
                    } else if (!TextUtils.equals((String) args[1], context.getPackageName())) {
                        args[1] = context.getPackageName();
                    }
                } else {
                    // When slot 1 is not a String, the calling package is left unchanged and only
                    // a warning is logged.
                    Log.w(TAG, "hook startActivities,replace callingPackage fail");
                }

                // Android 11 added a slot before the intents array, moving it from 2 to 3.
                // resultTo sits two slots after it in both layouts, for example slot 4 before R.
                int index = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? 2 : 3;
                if (args != null && args.length > index && args[index] != null && args[index] instanceof Intent[]) {
                    Intent[] intents = (Intent[]) args[index];
                    IBinder resultTo = (IBinder) args[index + 2];

                    for (int i = 0; i < intents.length; i++) {
                        Intent intent = intents[i];

                        //通过intent查找出对应的ActivityInfo
                        ActivityInfo info = queryActivityInfo(PluginContextHolder.getCallingUid(), intent);
                        if (info != null && isPluginPackage(info.packageName)) {
                            // The stub is selected from the caller's uid with request code -1,
                            // since startActivities has none. Unlike the single-start path, no
                            // processName adjustment is made and no action is set on the proxy.
                            ActivityInfo activityInfo = PluginPackageManager.getInstance().selectStubActivityForCaller(PluginContextHolder.getCallingUid(), intent, resultTo, -1, DockerClient.getMyUserId());
                            if (activityInfo != null) {
                                ComponentName stubComponent = new ComponentName(activityInfo.packageName, activityInfo.name);

                                Intent fixIntent = new Intent();
                                fixIntent.setComponent(stubComponent);

                                Intent wrapperIntent = new Intent(intent);
                                fixIntent.putExtra("com.dralerio.droidplugin.OldIntent", wrapperIntent);

                                fixIntent.putExtra("target_info", info);
                                fixIntent.putExtra("target_vuid", PluginPackageManager.getInstance().getVirtualUid(info.packageName, -1, DockerClient.getMyUserId()));
                                putTargetExtras(context, fixIntent);

                                fixIntent.addFlags(activityInfo.launchMode);

                                fixIntent.setType(String.valueOf(wrapperIntent.filterHashCode()) + "/" + info.processName);

                                // Replacing an element changes the array the caller passed in,
                                // which is the array the real call receives.
                                intents[i] = fixIntent;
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

                        ActivityInfo info = queryActivityInfo(PluginContextHolder.getCallingUid(), intent);//尝试在宿主中找这个Activity
                        if (info != null && isPluginPackage(info.packageName)) {
                            IBinder resultTo = (IBinder) args[3];
                            ActivityInfo activityInfo = PluginPackageManager.getInstance().selectStubActivityForCaller(PluginContextHolder.getCallingUid(), intent, resultTo, -1, DockerClient.getMyUserId());
                            if (activityInfo != null) {
                                ComponentName stubComponent = new ComponentName(activityInfo.packageName, activityInfo.name);

                                Intent fixIntent = new Intent();
                                fixIntent.setComponent(stubComponent);
                                fixIntent.putExtra("com.dralerio.droidplugin.OldIntent", intent);

                                fixIntent.putExtra("target_info", info);
                                fixIntent.putExtra("target_vuid", PluginPackageManager.getInstance().getVirtualUid(info.packageName, -1, DockerClient.getMyUserId()));

                                fixIntent.addFlags(activityInfo.launchMode);

                                intents[i] = fixIntent;
                            }
                        } else if (intent != null) {
                            IntentFixer.fix(intent);
                        }
                    }
                } else {
                    Log.w(TAG, "hook startActivities,replace intents fail");
                }
            }
            return super.beforeInvoke(receiver, method, args, result);
        }


        @Override
        protected int getHookOrder() {
            // Order 1 starts one level earlier here (4.2, JELLY_BEAN_MR1) than in the single-start
            // hooks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return 1;
            }
            return -1;
        }
    }

    /**
     * Asks PluginPackageManager to finish the affinity group of the token in slot 0. On success
     * the call is answered true locally; otherwise the real call proceeds.
     */
    private static class FinishActivityAffinityHook extends MethodHook {
        public FinishActivityAffinityHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "finishActivityAffinity");
            if (PluginPackageManager.getInstance().finishActivityAffinity((IBinder) args[0], DockerClient.getMyUserId())) {
                result.setResult(true);
                return true;
            }
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Tells ActivityStackManager that the token in slot 0 is leaving before the real finish runs;
     * the finish itself is always forwarded.
     */
    private static class FinishActivityHook extends MethodHook {
        public FinishActivityHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "finishActivity");
            ActivityStackManager stackManger = ActivityStackManager.getInstance();
            if (stackManger != null) {
                stackManger.onActivityLeave(args[0]);
            }
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Adds only a log line; all filtering and rewriting come from StartActivityHook.beforeInvoke.
     */
    private static class StartActivityWithConfigHook extends StartActivityHook {
        public StartActivityWithConfigHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "startActivityWithConfig");
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Handles startActivityIntentSender. Caller-side details go into a Bundle attached to the
     * fill-in intent: request code, result token, flag mask and values, options, this process's
     * pid, and a fill-in copy. The request code is then set to -1, and a FORWARD_RESULT start is
     * reported for the result token. Result code -6 is turned into 0 afterwards.
     */
    private static class StartActivityIntentSenderHook extends MethodHook {
        public StartActivityIntentSenderHook(Context context) {
            super(context);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            //public int startActivityIntentSender(IApplicationThread caller,
            //            IntentSender intent, Intent fillInIntent, String resolvedType,
            //            IBinder resultTo, String resultWho, int requestCode, int flagsMask,
            //            int flagsValues, Bundle options)


            int offset = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 0 : 1;

            // From Android 8 (O) one more slot precedes the fill-in intent, so every index past
            // slot 1 shifts by offset. Example on O and later: fillInIntent is args[3], resultTo
            // args[5], requestCode args[7], flagsMask args[8], flagsValues args[9].
            Log.i(TAG, "startActivityIntentSender intentSender:" + args[1].toString() + " fillInIntent:" + args[2 + offset] + " resultTo:" + (args[4 + offset] != null ? args[4 + offset].toString() : "null")
                    + " requestCode:" + args[6 + offset] + " flashsMask:" + args[7 + offset] + " flagsValue:" + args[8 + offset]);

            // requestCode, flagsMask and flagsValues are unboxed, so those slots must hold
            // non-null Integers.
            int requestCode = (Integer) args[6 + offset];
            Intent fillInIntent = (Intent) args[2 + offset];
            // A null fill-in intent is replaced by an empty one and written back into args, so the
            // real call receives the carrier of the bundle.
            if (fillInIntent == null) {
                fillInIntent = new Intent();
                args[2 + offset] = fillInIntent;
            }

            Bundle bundle = new Bundle();
            bundle.putInt("com.dopen.bridge.pending.calling.requestcode", requestCode);
            bundle.putParcelable("com.dopen.bridge.pending.calling.activity.token", new ParcelBinder((IBinder) args[4 + offset]));
            bundle.putInt("com.dopen.bridge.pending.calling.flagsmask", (int) args[7 + offset]);
            bundle.putInt("com.dopen.bridge.pending.calling.flagsvalues", (int) args[8 + offset]);
            bundle.putInt("com.dopen.bridge.pending.calling.pid", android.os.Process.myPid());//宿主调用Pending的Pid

            // The clone is taken before the info extra is added below, so the stored copy does not
            // contain the bundle itself.
            bundle.putParcelable("com.dopen.bridge.pending.calling.fillinintent", (Intent) fillInIntent.clone());

            if (args.length > 9) {
                bundle.putBundle("com.dopen.bridge.pending.calling.options", (Bundle) args[9 + offset]);
            }

            fillInIntent.putExtra("com.dopen.bridge.pending.calling.info", bundle);

            // Only a non-negative code is replaced; a caller that asked for no result keeps its
            // own negative value.
            if (requestCode >= 0) {
                args[6 + offset] = -1;//requestCode为-1就靠extra中的值来分发结果
            }

            int flagsValueOld = (Integer) args[8 + offset];
            // When FORWARD_RESULT is set in flagsValues, the result token is passed to
            // markForwardResult for the current user before the call proceeds.
            if ((flagsValueOld & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
                PluginPackageManager.getInstance().markForwardResult((IBinder) args[4 + offset], DockerClient.getMyUserId());
            }
            return super.beforeInvoke(receiver, method, args, result);
        }

        @Override
        public void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) {
            // A returned -6 is replaced by 0; every other value, and null, is left as it is.
            if (result != null && ((Integer) result) == -6) {
                hookResult.setResult(0);
            }
        }
    }

    /**
     * Acts only from Android 5.0 (LOLLIPOP); below that it forwards untouched. A plugin calling
     * package in slot 0 becomes the host's. The shared chain then detects this subclass and
     * selects a stub without resultTo or request code. It never calls
     * StartActivityHook.beforeInvoke, so the whitelist and start-flag steps do not apply. It
     * returns false to forward the possibly rewritten call.
     */
    private static class StartVoiceActivityHook extends StartActivityHook {
        public StartVoiceActivityHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) {
            Log.i(TAG, "startVoiceActivity");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                    String packageName = (String) args[0];
                    if (isPluginPackage(packageName)) {
                        args[0] = context.getPackageName();
                    }
                }
                int index = findIntentArgIndex(args);
                if (redirectStartActivity(args, index)) {
                    result.setResult(0);
                    return true;
                }
            }
            return false;
        }

        @Override
        protected int getHookOrder() {
            // Reports order 0, unlike the SDK-dependent value of its parent.
            return 0;
        }
    }

    /**
     * Uses the legacy chain on every SDK level. A start handled locally is answered true, the
     * boolean type of startNextMatchingActivity, rather than 0. Like the voice hook, it bypasses
     * the whitelist and flag stripping in the parent beforeInvoke.
     */
    private static class StartNextMatchingActivityHook extends StartActivityHook {
        public StartNextMatchingActivityHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) {
            Log.i(TAG, "startNextMatchingActivity");
            int index = findIntentArgIndex(args);
            if (redirectStartActivityLegacy(args, index)) {
                result.setResult(true);
                return true;
            }
            return false;
        }

        @Override
        protected int getHookOrder() {
            return -1;
        }
    }

    /**
     * Adds only a log line; the parent beforeInvoke does the work with the same slot positions as
     * startActivity.
     */
    private static class StartActivityAsUserHook extends StartActivityHook {
        public StartActivityAsUserHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {

            Log.i(TAG, "startActivityAsUser");
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Adds only a log line before running the full startActivity path inherited from
     * StartActivityHook.
     */
    private static class StartActivityAsCallerHook extends StartActivityHook {
        public StartActivityAsCallerHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "startActivityAsCaller");
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Adds only a log line before running the full startActivity path inherited from
     * StartActivityHook.
     */
    private static class StartActivityAndWaitHook extends StartActivityHook {
        public StartActivityAndWaitHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "startActivityAndWait");
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Extends MethodHook, not StartActivityHook, so no intent redirection happens; it only logs
     * before the inherited handling.
     */
    private static class StartActivityFromRecentsHook extends MethodHook {
        public StartActivityFromRecentsHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {

            Log.i(TAG, "startActivityFromRecents");
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Marks the token in slot 0 as leaving in ActivityStackManager before the move is forwarded,
     * matching what FinishActivityHook does for finishes.
     */
    private static class MoveActivityTaskToBackHook extends MethodHook {
        public MoveActivityTaskToBackHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            ActivityStackManager stackManger = ActivityStackManager.getInstance();
            if (stackManger != null) {
                stackManger.onActivityLeave(args[0]);
            }

            Log.i(TAG, "moveActivityTaskToBack");

            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * beforeInvoke returns true and afterInvoke decides the value. With shared login on, a calling
     * package stored in the current activity's intent extra wins. If the value is still null after
     * that, PluginPackageManager supplies the calling package recorded for the token in slot 0.
     */
    private static class GetCallingPackageHook extends MethodHook {
        public GetCallingPackageHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) {
            Log.i(TAG, "getCallingPackage");
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            if (MSDocker.isShareLoginPayAcrossUserEnabled) {
                // magic docker:
                try {
                    Activity currentActivity = PluginInstrumentation.getInstance().getCurrentActivity();
                    if (currentActivity != null) {
                        Intent _intent = currentActivity.getIntent();
                        // The extra is read from the activity currently tracked by
                        // PluginInstrumentation, not from the token in args; errors are only
                        // printed.
                        if (_intent != null && _intent.hasExtra("magic_docker_calling_package")) {
                            result = _intent.getStringExtra("magic_docker_calling_package");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // magic docker end
            }

            if (result == null) {
                result = PluginPackageManager.getInstance().getCallingPackage((IBinder) args[0], DockerClient.getMyUserId());
            }
            hookResult.setResult(result);
            // The replaced value is handed to the parent afterInvoke as well.
            super.afterInvoke(receiver, method, args, result, hookResult);
        }
    }

    /**
     * Same scheme as GetCallingPackageHook, but both extras must be present to build a
     * ComponentName from them; otherwise the calling activity recorded for the token in slot 0 is
     * used.
     */
    private static class GetCallingActivityHook extends MethodHook {

        public GetCallingActivityHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) {
            Log.i(TAG, "getCallingActivity");
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            if (MSDocker.isShareLoginPayAcrossUserEnabled) {
                // magic docker:
                try {
                    Activity currentActivity = PluginInstrumentation.getInstance().getCurrentActivity();
                    if (currentActivity != null) {
                        Intent _intent = currentActivity.getIntent();
                        if (_intent != null && _intent.hasExtra("magic_docker_calling_package") && _intent.hasExtra("magic_docker_calling_activity")) {
                            String pkgName = _intent.getStringExtra("magic_docker_calling_package");
                            String activityName = _intent.getStringExtra("magic_docker_calling_activity");

                            result = new ComponentName(pkgName, activityName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // magic docker end
            }
            if (result == null) {
                result = PluginPackageManager.getInstance().getCallingActivity((IBinder) args[0], DockerClient.getMyUserId());
            }
            hookResult.setResult(result);
            super.afterInvoke(receiver, method, args, result, hookResult);
        }
    }

    /**
     * Adds only a log line on top of ArgumentIndexHook, with hook order 0.
     */
    private static class GetAppTasksHook extends ArgumentIndexHook {
        public GetAppTasksHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "getAppTasks");
            return super.beforeInvoke(receiver, method, args, result);
        }

        @Override
        protected int getHookOrder() {
            return 0;
        }

    }

    /**
     * Adds only a log line before the DefaultHookHandler behaviour.
     */
    private static class AddAppTaskHook extends DefaultHookHandler {
        public AddAppTaskHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "addAppTask");
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Wraps the system's task list in ActivityToken and replaces the result with the list
     * filterTasks returns for the current user. A null result is left unchanged.
     */
    private static class GetTasksHook extends MethodHook {
        public GetTasksHook(Context context) {
            super(context);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result, HookResult hookResult) {
            Log.i(TAG, "getTasks");
            if (result != null) {
                List<ActivityManager.RunningTaskInfo> list = (List<ActivityManager.RunningTaskInfo>) result;
                ActivityToken activityToken = new ActivityToken(list);
                hookResult.setResult(PluginPackageManager.getInstance().filterTasks(activityToken, DockerClient.getMyUserId()).getTasks());
            }
        }
    }

    /**
     * Adds only a log line before the inherited MethodHook handling.
     */
    private static class GetActivityClassForTokenHook extends MethodHook {
        public GetActivityClassForTokenHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "getActivityClassForToken");
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Adds only a log line before the inherited MethodHook handling.
     */
    private static class GetPackageForTokenHook extends MethodHook {
        public GetPackageForTokenHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(TAG, "getPackageForToken");
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Screen-compat calls name a package in slot 0. A plugin package name is replaced by the
     * host's from Android 4.0.3 on, so the system is asked about the host package; other names
     * pass as they are.
     */
    private static class GetPackageScreenCompatModeHook extends ArgumentIndexHook {
        GetPackageScreenCompatModeHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if (args != null && args.length > 0 && args[0] != null && (args[0] instanceof String)) {
                    String pkg = ((String) args[0]);
                    if (isPluginPackage(pkg)) {
                        args[0] = context.getPackageName();
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, result);
        }

        @Override
        protected int getHookOrder() {
            return 0;
        }

    }

    /**
     * Uses the same swap as the getter, so a mode set for a plugin and later read back both
     * address the host package.
     */
    private static class SetPackageScreenCompatModeHook extends ArgumentIndexHook {
        SetPackageScreenCompatModeHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if (args != null && args.length > 0 && args[0] != null && (args[0] instanceof String)) {
                    String pkg = ((String) args[0]);
                    if (isPluginPackage(pkg)) {
                        args[0] = context.getPackageName();
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, result);
        }

        @Override
        protected int getHookOrder() {
            return 0;
        }

    }

    /**
     * Same slot-0 swap as the screen-compat hooks, on DefaultHookHandler instead of
     * ArgumentIndexHook.
     */
    private static class GetPackageAskScreenCompatHook extends DefaultHookHandler {
        GetPackageAskScreenCompatHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if (args != null && args.length > 0 && args[0] != null && (args[0] instanceof String)) {
                    String pkg = ((String) args[0]);
                    if (isPluginPackage(pkg)) {
                        args[0] = context.getPackageName();
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Matches its getter's swap, so set and get of the ask flag address the same package.
     */
    private static class SetPackageAskScreenCompatHook extends DefaultHookHandler {
        SetPackageAskScreenCompatHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if (args != null && args.length > 0 && args[0] != null && (args[0] instanceof String)) {
                    String pkg = ((String) args[0]);
                    if (isPluginPackage(pkg)) {
                        args[0] = context.getPackageName();
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Adds nothing to MethodHook; its registration routes navigateUpTo through the default
     * MethodHook handling.
     */
    private static class NavigateUpToHook extends MethodHook {
        NavigateUpToHook(Context context) {
            super(context);
        }
    }

    /**
     * Answers false locally for every call, so up-navigation is never told to recreate the task.
     */
    private static class ShouldUpRecreateTaskHook extends DefaultHookHandler {
        public ShouldUpRecreateTaskHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) {
            result.setResult(false);
            return true;
        }
    }

    /**
     * Answers every updateConfiguration call with null and returns true, so the hook supplies the
     * value itself.
     */
    private class UpdateConfigurationHook extends MethodHook {
        private UpdateConfigurationHook(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) {
            result.setResult(null);
            return true;
        }
    }

    /**
     * Replaces the TaskDescription in slot 1, but only when it is present and of that type. When
     * isHideAppInfoInTaskDescription is on, the new one is built from the host's own PackageInfo;
     * otherwise it is built from the current plugin package's info. A null build result keeps the
     * original description.
     */
    private static class SetTaskDescriptionHook extends MethodHook {
        private SetTaskDescriptionHook(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            if (args != null && args.length >= 2 && args[1] != null && args[1] instanceof ActivityManager.TaskDescription) {
                if (MSDocker.isHideAppInfoInTaskDescription) {
                    try {
                        // In the host branch lookup and build errors are logged, and the caller's
                        // description is kept.
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        ActivityManager.TaskDescription description = TaskDescriptionUtils.build(context, packageInfo);
                        if (description != null) {
                            args[1] = description;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "" + e);
                    }
                } else {
                    // The plugin branch has no try block, so an exception from getPackageInfo
                    // leaves beforeInvoke; a null PackageInfo keeps the original description.
                    PackageInfo packageInfo = MSDocker.pluginManager().getPackageInfo(DockerClient.getPackageName(), 0, DockerClient.getMyUserId());
                    if (packageInfo != null) {
                        ActivityManager.TaskDescription description = TaskDescriptionUtils.build(context, packageInfo);
                        if (description != null) {
                            args[1] = description;
                        }
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, result);
        }
    }
}
