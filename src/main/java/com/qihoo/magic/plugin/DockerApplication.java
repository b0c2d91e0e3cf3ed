/*
 * Sets process-wide MSDocker flags and hooks before the base PluginApplication attaches, then runs
 * setup in onCreate that depends on the mode. In host mode it removes a leftover cache entry,
 * copies per-user config assets and listens for home-key and screen-off broadcasts. In plugin mode
 * it sets up the floating window and installs a StubInjector. On each resume of a container
 * activity, that injector reads shared settings through PluginHelperClient to decide whether to
 * start the app lock and whether to show the floating window. ScreenReceiver writes the
 * press_home, screen_off and plugin_launch settings that the resume callback later reads. The two
 * boolean fields carry resume-time values into the destroy callback and the floating-view click
 * callback.
 */
package com.qihoo.magic.plugin;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.hook.handle.PluginInstrumentation;
import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.qihoo.magic.plugin.floatingwin.FloatingWindowCallback;
import com.qihoo.magic.plugin.floatingwin.FloatingWindowManager;
import com.qihoo.magic.plugin.floatingwin.FloatingWindowView;
import com.qihoo.magic.plugin.floatingwin.MagicFloatingView;
import com.qihoo.msdocker.MSDocker;
import com.qihoo360.mobilesafe.keepalive.KeepAlive;
import com.quxing.fenshen32.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import magic.KeepAliveCheck;
import magic.BundleCompat;
import magic.CrashReporter;
import magic.ArchiveExtractor;
import magic.JsonAssetReader;
import magic.PackageWhitelist;
import magic.PluginHookInstaller;
import magic.PluginModeChecker;
import magic.PluginSetup;
import magic.PluginUtils;
import magic.ProtectionPrivacyHelper;
import magic.PluginHelperClient;

import org.json.JSONObject;

public class DockerApplication extends PluginApplication {
    private static final String TAG = "DockerApplication";
    /**
     * Non-null only after registration; the register and unregister methods use it as their guard.
     */
    private ScreenReceiver screenReceiver;
    /**
     * Holds the floating_win_on value from the last handled resume and stays false until one runs.
     * onPreActivityOnDestroy detaches the window only when it is true.
     */
    private boolean floatingWinOn;
    /**
     * Holds the last floating_red_package_on value read on resume. The floating-view click
     * callback checks it to decide whether to restore the normal images.
     */
    private boolean floatingRedPackageOn;

    @Override
    protected void attachBaseContext(Context base) {

        // These static flags are assigned before super.attachBaseContext(base) runs, so they
        // already hold these values while the base class attaches.
        MSDocker.isShareEnabled = true;

        MSDocker.isPreloadWhenBroadcastEnabled = true;

        // This branch runs when this package matches the resource-configured base package. In that
        // case, third-party login and share are pointed at an activity in the package named by
        // DOUBLE_DOCKER_HOST_PKG_NAME.
        if (base.getString(R.string.DOUBLE_DOCKER_BASE32_PKG_NAME).equals(base.getPackageName())) {
            MSDocker.sHostPackageNamOfExternalInstallPlugin = base.getString(R.string.DOUBLE_DOCKER_HOST_PKG_NAME);

            MSDocker.isShareLoginPayAcrossUserEnabled = true;

            MSDocker.thirdSelectAppPkg = base.getString(R.string.DOUBLE_DOCKER_HOST_PKG_NAME);
            MSDocker.thirdSelectAppActivity = MSDocker.thirdSelectAppPkg + ".ui.third.ThirdPartyLoginOrShare";
        } else {
            // Any nonzero result from PluginUtils.parseVersionSuffix turns multiple-device support
            // off. This must happen here because initUserConfigFiles checks the same flag later in
            // onCreate.
            if (PluginUtils.parseVersionSuffix(base.getPackageName()) != 0) {
                MSDocker.isMultipleDeviceEnabled = false;
            }
            MSDocker.isHideAppInfoInTaskDescription = true;
            MSDocker.sHostPackageNamOfExternalInstallPlugin = "com.qihoo.magic";
        }

        // This is the inverse of the package check above. Sdcard redirection and PluginSetup run
        // only outside the base package, and before super.attachBaseContext, so
        // MSDocker.sSdcardRedirectionDir is already decided when the base attaches.
        if (!base.getString(R.string.DOUBLE_DOCKER_BASE32_PKG_NAME).equals(base.getPackageName())) {
            setupSdcardRedirection(base);
            PluginSetup.setup(base);
        }
        super.attachBaseContext(base);
        // Runs after the base attach and is limited to Android P and above inside the method.
        hideHiddenApiWarning();

        // Keep-alive is never started in plugin mode, and only when KeepAliveCheck allows it.
        // PluginGuardService is the service kept alive.
        if (!PluginModeChecker.isPluginMode() && KeepAliveCheck.canKeepAlive(base)) {
            KeepAlive.init(base, PluginGuardService.class.getName());
        }

        // Receives this application only after both the base attach and the keep-alive decision
        // are done.
        PluginHookInstaller.install(this);
    }

    @Override
    public void onCreate() {
        // File.delete removes the entry only if it is a file or an empty directory; the call's
        // result is not checked.
        if (PluginModeChecker.isHostMode()) {//宿主模式
            File entryTempFile = new File(getCacheDir(), "plugin_data_transfer_tmp_dir_xxx");
            if (entryTempFile.exists()) {
                entryTempFile.delete();
            }
            // Double-docker hosts skip both the config copy and the receiver. onTerminate uses the
            // same test, so registration and unregistration stay paired.
            if (!PluginUtils.isDoubleDockerHost()) {
                initUserConfigFiles();
                registerScreenReceiver(getApplicationContext());
            }
        }

        if (PluginModeChecker.isPluginMode()) {
            // The floating window is set up only on hosts that are neither magic32 nor
            // double-docker hosts.
            if (!PluginUtils.isMagic32Host() && !PluginUtils.isDoubleDockerHost()) {
                initFloatingWindow();
            }
            // The injector must be installed before super.onCreate, as the existing comment below
            // explains. Only three of its callbacks do work: post-application-create, post-resume
            // and pre-destroy.
            PluginInstrumentation.setStubInjector(new PluginInstrumentation.StubInjector() {
                @Override
                public void onPreNewApplication(ClassLoader cl, String className, Context context, int user) {
                }

                @Override
                public void onPostApplicationOnCreate(Application app, int user) {
                    if (app != null) {
                        // Each container application is registered with its own package name and
                        // user id; a null app is ignored.
                        PluginAppRegistrar.register(app, app.getPackageName(), user);
                    }
                }

                @Override
                public void onPreActivityOnCreate(Activity activity, int user) {
                }

                @Override
                public void onPostActivityOnCreate(Activity activity, int user) {
                }

                @Override
                public void onPostActivityOnStart(Activity activity, int user) {

                }

                @Override
                public void onPostActivityOnResume(Activity activity, int user) {
                    // Only activities whose package differs from this app's own package are
                    // handled, so the app's own activities never trigger the lock or the floating
                    // window. Double-docker hosts skip all of it.
                    if (!PluginUtils.isDoubleDockerHost() && activity != null && !activity.getPackageName().equals(getApplicationContext().getPackageName())){
                        // All nine keys are fetched in one call. If the result is null, the method
                        // returns before either the lock or the floating-window logic runs, and
                        // floatingWinOn keeps its previous value.
                        ArrayList<String> keyList = new ArrayList<>();
                        keyList.add("plugin_launch");
                        keyList.add("press_home");
                        keyList.add("screen_off");
                        keyList.add("lock_opened");
                        keyList.add("lock_pwd_init");
                        keyList.add("lock_default_mode");
                        keyList.add("lock_already_check");
                        keyList.add("floating_win_on");
                        keyList.add("floating_red_package_on");

                        Bundle settings = PluginHelperClient.getKeysValues(getApplicationContext(), keyList);
                        if (settings == null) {
                            return;
                        }
                        boolean isPluginLaunch = settings.getBoolean("plugin_launch", false);
                        boolean isPressHome = settings.getBoolean("press_home", false);
                        boolean isScreenOff = settings.getBoolean("screen_off", false);

                        // The lock logic works as follows. When plugin_launch is true, the lock
                        // starts only if lock_opened and lock_pwd_init are both true; in default
                        // mode it also needs lock_already_check to be false, otherwise it starts
                        // unconditionally. When plugin_launch is false, either press_home or
                        // screen_off starts it. For example, plugin_launch=false with
                        // screen_off=true starts the lock. Every one of these keys defaults to
                        // false.
                        if ((isPluginLaunch)) {
                            boolean lockOpened = settings.getBoolean("lock_opened", false);
                            boolean lockPwdInit = settings.getBoolean("lock_pwd_init", false);
                            if (lockOpened && lockPwdInit) {
                                boolean isLockDefaultMode = settings.getBoolean("lock_default_mode", false);
                                if (isLockDefaultMode) {
                                    boolean isLockAlreadyCheck = settings.getBoolean("lock_already_check", false);
                                    if (!isLockAlreadyCheck) {
                                        startAppLock();
                                    }
                                } else {
                                    startAppLock();
                                }
                            }
                        } else {
                            if (isPressHome || isScreenOff) {
                                startAppLock();
                            }
                        }

                        // Unlike the other keys, this one defaults to true when absent.
                        // Whitelisted packages are left alone in both branches. ActivityGroup
                        // activities are excluded only from attaching, not from detaching.
                        boolean floating_win_on = settings.getBoolean("floating_win_on", true);
                        if (floating_win_on) {
                            if (!(activity instanceof ActivityGroup) && !PackageWhitelist.contains(activity.getPackageName())) {
                                FloatingWindowManager.getInstance().attachTo(activity);
                            }
                        } else {
                            if (!PackageWhitelist.contains(activity.getPackageName())) {
                                FloatingWindowManager.getInstance().detachFrom(activity);
                            }
                        }

                        //插件是否显示红包浮窗
                        floatingRedPackageOn = settings.getBoolean("floating_red_package_on", false);
                        Log.d("isFloatingRedPackageOn", "onPostActivityOnResume-----isFloatingRedPackageOn:  " + floatingRedPackageOn);
                        // When the red-package setting is on, the current floating view switches
                        // to the red-package images; with no view, the code only logs. Nothing
                        // here switches the images back when the setting is off.
                        if (floatingRedPackageOn) {
                            FloatingWindowView floatingWindowView = FloatingWindowManager.getInstance().getFloatingView();
                            if (floatingWindowView != null) {
                                Log.d("isFloatingRedPackageOn", "onPostActivityOnResume-----mFloatingView:  not null");
                                floatingWindowView.resetFloatViewImage(R.drawable.floating_redpackage_left_magnet, R.drawable.floating_redpackag_right_magnet, R.drawable.floating_redpackag_nomal);
                            } else {
                                Log.d("isFloatingRedPackageOn", "onPostActivityOnResume-----mFloatingView:  null");
                            }
                        }
                        // Stored last, after attach or detach, for onPreActivityOnDestroy to read.
                        floatingWinOn = floating_win_on;
                    }
                }

                @Override
                public void onPostActivityOnStop(Activity activity, int user) {
                }

                @Override
                public void onPostActivityOnPause(Activity activity, int user) {
                }

                @Override
                public void onPreActivityOnDestroy(Activity activity, int user) {
                    // The window is detached before destroy only if the last handled resume had it
                    // on. The own-package and whitelist filters match the resume path.
                    if (!PluginUtils.isDoubleDockerHost() && floatingWinOn && activity != null && !activity.getPackageName().equals(getApplicationContext().getPackageName())) {
                        if (!PackageWhitelist.contains(activity.getPackageName())) {
                            FloatingWindowManager.getInstance().detachFrom(activity);
                        }
                    }
                }

                @Override
                public void onPostActivityOnDestroy(Activity activity, int user) {
                }
            });
        }

        // In a stub process PluginApplication makes the first container app here, so the
        // StubInjector above is set before it.
        super.onCreate();

        // Crash reporting starts after super.onCreate, in either host or plugin mode.
        if (PluginModeChecker.isHostMode() || PluginModeChecker.isPluginMode()) {//宿主模式或插件模式
            initPluginServices();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        if (PluginModeChecker.isHostMode()) {//宿主模式
            if (!PluginUtils.isDoubleDockerHost()) {
                unregisterScreenReceiver(getApplicationContext());
            }
        }
    }

    /**
     * Starts the lock screen through an action intent limited to one fixed package, passing this
     * app's package as pkg_name. NEW_TASK is needed because the call comes from the Application
     * context, and CLEAR_TASK together with NEW_TASK clears the target's existing task. Any
     * failure, such as a missing activity, is only logged.
     */
    private void startAppLock() {
        try {
            Intent intent = new Intent("com.qihoo.magic.action.app_lock");
            intent.setPackage("com.qihoo.magic");
            intent.putExtra("pkg_name", getApplicationContext().getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception ex) {
            Log.d("TAG", ex.toString());
        }
    }

    /**
     * The four close-dialog reasons (homekey, recentapps, lock and assist) all write the same
     * pair: press_home=true and plugin_launch=false. Screen-off writes screen_off=true and
     * plugin_launch=false, and any other reason is ignored. This class only ever writes true to
     * press_home and screen_off; these are the values the resume callback reads to start the lock.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("press_home", true);
                    bundle.putBoolean("plugin_launch", false);
                    PluginHelperClient.setValues(context, bundle);
                } else if ("recentapps".equals(reason)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("press_home", true);
                    bundle.putBoolean("plugin_launch", false);
                    PluginHelperClient.setValues(context, bundle);
                } else if ("lock".equals(reason)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("press_home", true);
                    bundle.putBoolean("plugin_launch", false);
                    PluginHelperClient.setValues(context, bundle);
                } else if ("assist".equals(reason)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("press_home", true);
                    bundle.putBoolean("plugin_launch", false);
                    PluginHelperClient.setValues(context, bundle);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("screen_off", true);
                bundle.putBoolean("plugin_launch", false);
                PluginHelperClient.setValues(context, bundle);
            }
        }
    }

    /**
     * The null check keeps the receiver from being registered twice on repeated calls. Any
     * throwable is logged and swallowed.
     */
    private void registerScreenReceiver(Context context) {
        try {
            if (screenReceiver == null) {
                screenReceiver = new ScreenReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                context.registerReceiver(screenReceiver, filter);
            }
        } catch (Throwable ex) {
            Log.d(TAG, ex.toString());
        }
    }

    /**
     * The field is cleared only after unregisterReceiver returns without throwing.
     */
    private void unregisterScreenReceiver(Context context) {
        try {
            if (screenReceiver != null) {
                context.unregisterReceiver(screenReceiver);
                screenReceiver = null;
            }
        } catch (Throwable ex) {
            Log.d(TAG, ex.toString());
        }
    }

    /**
     * On Android P and above, this uses reflection to get the current ActivityThread and sets its
     * mHiddenApiWarningShown field to true. Any reflection failure is printed and ignored.
     */
    private void hideHiddenApiWarning() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Method currentActivityThread = activityThread.getDeclaredMethod("currentActivityThread");
                currentActivityThread.setAccessible(true);
                Object at = currentActivityThread.invoke(null);
                Field mHiddenApiWarningShown = activityThread.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShown.setAccessible(true);
                mHiddenApiWarningShown.setBoolean(at, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initPluginServices() {
        CrashReporter.getInstance(this.getBaseContext()).init();
    }

    /**
     * The sdcard_redirection_root_dir_flag file in the files dir decides the outcome. In plugin
     * mode, if the flag is missing, the redirection dir becomes the external storage root plus
     * "/docker"; if the flag exists, the default is kept. In host mode, the flag is created only
     * on first install, when the external cache dir lies under external storage. For example, a
     * cache dir of /storage/emulated/0/Android/data/<pkg>/cache under /storage/emulated/0 gives
     * the root .../Android/data/<pkg>. That root is created if missing, and the flag file is
     * written only if the root then exists.
     */
    private void setupSdcardRedirection(Context base) {
        if (PluginModeChecker.isPluginMode()) { //插件模式
            File sdcardRedirectionFlagFile = new File(base.getFilesDir(), "sdcard_redirection_root_dir_flag");
            Log.d(TAG, "sdcardRedirectionFlagFile x " + sdcardRedirectionFlagFile.exists());
            if (!sdcardRedirectionFlagFile.exists()) {
                try {
                    MSDocker.sSdcardRedirectionDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "docker";
                    Log.d(TAG, "sSdcard " + MSDocker.sSdcardRedirectionDir);
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            } else {
                Log.d(TAG, "sSdcard is default");
            }
        } else if (PluginModeChecker.isHostMode()) { //宿主模式
            File sdcardRedirectionFlagFile = new File(base.getFilesDir(), "sdcard_redirection_root_dir_flag");
            if (!sdcardRedirectionFlagFile.exists()) {
                try {
                    JSONObject metaData = JsonAssetReader.readJsonAsset(base, "magic-meta.json");
                    if (metaData != null && metaData.optBoolean("is_first_install", false)) {
                        File externalCache = base.getExternalCacheDir();
                        File externalDir = Environment.getExternalStorageDirectory();
                        if (externalCache != null && externalDir != null && externalCache.getAbsolutePath().startsWith(externalDir.getAbsolutePath())) {
                            File externalRoot = externalCache.getParentFile();
                            if (externalRoot != null) {
                                //外部存储目录可用时创建sdcard_redirection_root_dir_flag
                                if (!externalRoot.exists()) {
                                    externalRoot.mkdirs();
                                    Log.d(TAG, "mkdirs " + externalRoot.getAbsolutePath() + ", " + this);
                                }
                                if (externalRoot.exists()) {
                                    sdcardRedirectionFlagFile.createNewFile();
                                    Log.d(TAG, "sdcardRedirectionFlagFile " + sdcardRedirectionFlagFile.exists());
                                }
                            }
                        }
                        // The risky-app check is reached only inside the first-install branch. It
                        // saves a true privacy setting for the plugin_pkg and plugin_userid taken
                        // from the metadata.
                        if (metaData.optBoolean("is_risky_app", false)) {
                            ProtectionPrivacyHelper.saveSettings(base, metaData.optString("plugin_pkg"), metaData.optInt("plugin_userid"), true);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        }
    }

    /**
     * 若文件目录中缺少当前用户的设备配置文件和用户配置文件，则从已有配置中复制
     */
    private void initUserConfigFiles() {
        // userId stays -1 when the metadata is missing, and optInt gives 0 when plugin_userid is
        // absent. For example, plugin_userid 3 gives Docker_ini_3 and Docker_user_config_3. An
        // existing file is never overwritten, and a missing asset is simply skipped.
        if (MSDocker.isMultipleDeviceEnabled) {
            int userId = -1;
            JSONObject metaData = JsonAssetReader.readJsonAsset(getApplicationContext(), "magic-meta.json");
            if (metaData != null) {
                userId = metaData.optInt("plugin_userid");
            }
            String dockerIniId = "Docker_ini_" + userId;
            File userDeviceConfigFile = new File(getApplicationContext().getFilesDir() + File.separator + dockerIniId);
            if (!userDeviceConfigFile.exists()) {
                boolean hasDockerIniUserConfig = ArchiveExtractor.assetExists(getApplicationContext(), dockerIniId);
                if (hasDockerIniUserConfig) {
                    ArchiveExtractor.copyAsset(getApplicationContext(), dockerIniId, userDeviceConfigFile.getAbsolutePath());
                }
            }
            String dockerUserConfigId = "Docker_user_config_" + userId;
            File userConfigFile = new File(getApplicationContext().getFilesDir() + File.separator + dockerUserConfigId);
            if (!userConfigFile.exists()) {
                boolean hasDockerIniUserConfig = ArchiveExtractor.assetExists(getApplicationContext(), dockerUserConfigId);
                if (hasDockerIniUserConfig) {
                    ArchiveExtractor.copyAsset(getApplicationContext(), dockerUserConfigId, userConfigFile.getAbsolutePath());
                }
            }
        }
    }

    private void initFloatingWindow() {
        try {
            // The view is built through its Context constructor with the app context, together
            // with three view id names. If reflection throws here, the outer catch logs it and no
            // click callback is set.
            FloatingWindowManager.getInstance().registerView(MagicFloatingView.class.getDeclaredConstructor(Context.class)
                    , new Object[]{getAppContext()}, "iv_left_magnet", "iv_right_magnet", "iv_normal");
            Log.d("isFloatingRedPackageOn", "initFloatingWin-----init:  ");

            FloatingWindowManager.getInstance().setCallback(new FloatingWindowCallback() {
                @Override
                public void onFloatingViewClicked(final FloatingWindowView floatingView) {
                    try {
                        Intent intent = new Intent("com.qihoo.magic.action.external_plugin_app_helper");
                        intent.setPackage("com.qihoo.magic");

                        Bundle bundle = new Bundle();
                        intent.putExtra("para", bundle);

                        BundleCompat.putBinder(bundle, "click_callback", new IPackageInstallCallback.Stub() {
                            @Override
                            public void onStarted(String pkg) {
                            }

                            @Override
                            public void onProgress(String pkg, int progress) {
                            }

                            @Override
                            public void onFinished(final String pkg, boolean succeeded) {
                                // onFinished is called on a binder thread, so the view work is
                                // posted to the main looper.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        FloatingWindowManager.getInstance().restoreView(floatingView, true);

                                        // This uses the value from the last handled resume. The
                                        // setting is cleared whether or not a floating view
                                        // exists, and cleared a second time when one does.
                                        if (floatingRedPackageOn) {
                                            PluginHelperClient.setBooleanValue(getAppContext(), "floating_red_package_on", false);
                                            FloatingWindowView floatingWindowView = FloatingWindowManager.getInstance().getFloatingView();
                                            if (floatingWindowView != null) {
                                                Log.d("isFloatingRedPackageOn", "onPostActivityOnResume-----mFloatingView:  not null");
                                                floatingWindowView.resetFloatViewImage(R.drawable.floating_win_left_magnet, R.drawable.floating_win_right_magnet, R.drawable.floating_win_normal);
                                                PluginHelperClient.setBooleanValue(getAppContext(), "floating_red_package_on", false);
                                            } else {
                                                Log.d("isFloatingRedPackageOn", "onPostActivityOnResume-----mFloatingView:  null");
                                            }
                                        }
                                    }
                                });
                            }
                        });

                        // Privacy info is added only when the metadata exists. The plugin_pkg
                        // extra is always this app's own package name, not the metadata's
                        // plugin_pkg.
                        JSONObject metaData = JsonAssetReader.readJsonAsset(getAppContext(), "magic-meta.json");
                        if (metaData != null) {
                            String pluginPkg = metaData.optString("plugin_pkg");
                            int pluginUserId = metaData.optInt("plugin_userid");
                            intent.putExtra("extra_privacy_info", ProtectionPrivacyHelper.getSettingsJson(getAppContext(), pluginPkg, pluginUserId));
                        }
                        intent.putExtra("plugin_pkg", getAppContext().getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getAppContext().startActivity(intent);
                    } catch (Exception ex) {
                        Log.e(TAG, "" + ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
    }
}
