/*
 * Launches an app inside a plugin container for a calling host app, acting as a delegate for an
 * activity. onCreate reads the package, user id, name, type and file path from the intent. Without
 * a package or with a negative user id it only shows a screen whose button opens the host.
 * Otherwise the first onResume requests missing Bluetooth permissions, then verifyHostAndLaunch
 * checks signatures, copies config files, registers the app, installs it into the container if
 * needed and launches it. launchPlugin either hands off to the host's splash activity, whose OK
 * result leads to startHotLaunch, or first cold-starts the app's process; most failure paths
 * finish the screen.
 */
package com.qihoo.magic.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.qihoo.msdocker.MSDocker;
import com.qihoo.msdocker.utils.SecExtraUtil;
import com.quxing.fenshen32.R;

import java.io.File;

import magic.StatusBarHelper;
import magic.ArchiveExtractor;
import magic.PluginUtils;
import magic.BluetoothPermissionHelper;

public class AppEnterHelper extends ActivityDelegate {

    private String pluginPkgName;
    /**
     * Defaults to -1 when the extra is absent, and any negative value makes onCreate and onResume
     * treat the request as invalid.
     */
    private int userId;
    private String pluginAppName;
    /**
     * Value 1 (the default) installs the device's installed copy of the package into the
     * container; any other value installs from pluginFilePath.
     */
    private int pluginType;
    private String pluginFilePath;
    /**
     * Assigned only in startHostSplashLaunch when the app is not running, and its path travels to
     * the host in the intent; finishColdLaunch later creates the file, so that call depends on the
     * assignment having happened first.
     */
    private File coldLaunchFlagFile;
    /**
     * onResume runs again after the permission dialog closes and after the host activity returns,
     * so this flag keeps the permission request and launch to one run per delegate.
     */
    private boolean launchRequested = false;

    public AppEnterHelper(Activity activity) {
        super(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarHelper.setTransparentStatusBar(activity);
        StatusBarHelper.setLightStatusBar(activity, true);
        // Extras are read through SecExtraUtil; user_id falls back to -1 and plugin_type to 1.
        pluginPkgName = SecExtraUtil.getStringExtra(getIntent(), "pkg_name");
        userId = SecExtraUtil.getIntExtra(getIntent(), "user_id", -1);
        pluginAppName = SecExtraUtil.getStringExtra(getIntent(), "app_name");
        pluginType = SecExtraUtil.getIntExtra(getIntent(), "plugin_type", 1);
        pluginFilePath = SecExtraUtil.getStringExtra(getIntent(), "plugin_file_path");
        Log.i("AppEnterActivity", "onCreate " + pluginPkgName + ", " + userId + ", " + pluginType + ", " + activity.getCallingPackage());

        // onResume repeats this same test and returns early, so an invalid request never reaches
        // the launch path.
        if(TextUtils.isEmpty(pluginPkgName) || userId < 0) {
            activity.setContentView(R.layout.activity_app_enter_double_docker);
            bindOkButton();
            return;
        }

        activity.setContentView(R.layout.activity_launch_double_docker_plugin);

    }

    @Override
    public void onResume() {
        super.onResume();
        if(TextUtils.isEmpty(pluginPkgName) || userId < 0) {
            return;
        }
        if (launchRequested) {
            return;
        }
        launchRequested = true;
        // A null result means nothing is missing; request code 1 routes the dialog's answer to
        // onRequestPermissionsResult, which continues the launch.
        String[] permissions = BluetoothPermissionHelper.getMissingBluetoothPermissions(activity);
        if(permissions != null) {
            activity.requestPermissions(permissions, 1);
        } else {
            verifyHostAndLaunch();
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations removes the transition when this screen is left.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 1) {
            // Results are only inspected on Android 12 (S) and later; the first denial shows one
            // toast and stops the loop, and the launch continues whether or not permissions were
            // granted.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && grantResults != null) {
                for(int i = 0;i < grantResults.length;i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.not_grant_permission, PluginUtils.getAppLabel(activity, activity.getPackageName())), Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            }

            verifyHostAndLaunch();
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 belongs to the host splash activity started by startHostSplashLaunch; an
        // OK result registers the returned data and hot-launches the app, while any other result
        // closes this screen.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                PluginAppRegistrar.register(data);
                startHotLaunch();
            } else {
                finish();
            }
        }

    }

    private void bindOkButton() {

        activity.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // getPackageInfo throws when the host package is not installed, which turns
                    // into a toast naming the host and no launch.
                    activity.getPackageManager().getPackageInfo(getString(R.string.DOUBLE_DOCKER_HOST_PKG_NAME), 0);
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), getString(R.string.not_found_app, getString(R.string.DOUBLE_DOCKER_HOST_APP_NAME)), Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getString(R.string.DOUBLE_DOCKER_HOST_PKG_NAME));
                // The host's launch intent is tagged with from_32helper so the host can tell where
                // it was opened from.
                intent.putExtra("from_32helper", true);
                activity.startActivity(intent);
            }
        });
    }

    private void verifyHostAndLaunch() {


        try {
            // getCallingPackage returns null unless this activity was started for a result, and a
            // null caller fails the equals test below and closes the screen.
            String callingPkg = activity.getCallingPackage();
            String callingPkgSignMd5 = PluginUtils.getSignatureMd5(activity, callingPkg);
            String hostSignMd5 = "02B595EE1EDC6AC45FF0CB1118BDB056";
            // Both the package name and the MD5 of the caller's signature must match, the digest
            // compared case-insensitively; a mismatch or any exception shows a toast and finishes.
            if (!activity.getString(R.string.DOUBLE_DOCKER_HOST_PKG_NAME).equals(callingPkg) || !hostSignMd5.equalsIgnoreCase(callingPkgSignMd5)) {
                Toast.makeText(activity.getApplicationContext(), R.string.not_found_host_name, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), R.string.not_found_host_name, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        try {
            String expectedSignMd5 = "02B595EE1EDC6AC45FF0CB1118BDB056";
            // The same digest is required of this app's own signing certificate, read with
            // GET_SIGNATURES.
            String myMd5 = PluginUtils.getSignatureMd5(activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES));
            if (!expectedSignMd5.equalsIgnoreCase(myMd5)) {
                Toast.makeText(activity.getApplicationContext(), R.string.not_found_right_sig, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), R.string.not_found_right_sig, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Config files are copied before registration and launch, so the container can find them
        // when the app starts.
        prepareDockerConfig(getIntent());




        PackageInfo packageInfo;
        try {
            // The app must be installed on the device itself, even when pluginType later selects
            // installing from a file.
            packageInfo = activity.getPackageManager().getPackageInfo(pluginPkgName, 0);
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), getString(R.string.not_found_app, pluginAppName), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        PluginAppRegistrar.register(pluginPkgName, pluginAppName, pluginPkgName, packageInfo, userId);

        // A null result from the container's package manager means the app is not yet installed
        // for this userId, so it is installed first and launched from the install callback.
        if (MSDocker.pluginManager().getPackageInfo(pluginPkgName, 0, userId) == null) {
            installPluginThenLaunch();
        } else {
            Log.i("AppEnterActivity", "doLaunchPluginApp");
            launchPlugin();
        }
    }

    private void installPluginThenLaunch() {
        try {
            // onStarted and onProgress are ignored; only onFinished drives the flow.
            IPackageInstallCallback.Stub callback = new IPackageInstallCallback.Stub() {
                @Override
                public void onStarted(String packageName) {

                }

                @Override
                public void onProgress(String packageName, int progress) {

                }

                @Override
                public void onFinished(String packageName, boolean succeeded) {
                    // launchPlugin runs after a successful install, as long as this screen is still
                    // open; a failed one closes the screen.
                    if (!isFinishing()) {
                        if (!succeeded) {
                            finish();
                            return;
                        }
                        Log.i("AppEnterActivity", "onFinished doLaunchPluginApp");
                        launchPlugin();
                    }
                }
            };
            if (pluginType == 1) {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(pluginPkgName, 0);
                MSDocker.pluginManager().installPackageFromSys(packageInfo, userId, callback);
            } else {
                MSDocker.pluginManager().installPackage(pluginFilePath, 0, callback, userId);
            }
        } catch (Exception e) {
            // Any exception while looking up or installing the package ends the screen instead of
            // waiting for a callback that may never come.
            Log.e("AppEnterActivity", "" + e);
            if (!isFinishing()) {
                finish();
            }
        }
    }

    private void launchPlugin() {

        // A running app goes straight to the host splash with plugin_is_running true; otherwise
        // the process is cold-started and the splash follows from the application-create callback.
        if (isPluginRunning()) {
            startHostSplashLaunch(true, null);
        } else {
            startColdLaunch();
        }
    }

    // A mismatched ABI, or a dead com.immomo.momo, also counts as running and goes to the host's splash launch.
    private boolean isPluginRunning() {

        // abiOk is true when the app's native library ABI matches the container's bitness in
        // is64BitApp; when false the liveness check is skipped and isRunning keeps its initial
        // true.
        boolean abiOk = MSDocker.is64BitApp == PluginUtils.checkLibAbi(activity, pluginPkgName);
        boolean isRunning = true;
        if (abiOk) {
            boolean appAlive = false;
            Intent launchIntent = PluginUtils.getLaunchIntent(activity, pluginPkgName, userId);
            if (launchIntent != null) {
                appAlive = MSDocker.pluginManager().isAppAlive(launchIntent, userId);
                Log.i("AppEnterActivity", "pluginIsAlive " + appAlive);
            }

            // With abiOk true: alive gives true; not alive and any other package gives false; not
            // alive and the one named package leaves true. For example, a dead instance of some
            // other package returns false and takes the cold path.
            if (appAlive || !"com.immomo.momo".equalsIgnoreCase(pluginPkgName)) {
                isRunning = appAlive;
            }
        }
        return isRunning;
    }




    private void startColdLaunch() {
        Log.i("AppEnterActivity", "startColdLaunch ");
        // The process setup is posted 100 ms later on the main looper rather than run at once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent launchIntent = PluginUtils.getLaunchIntent(activity, pluginPkgName, userId);
                // Only onApplicationCreate acts; the other callbacks are empty, and the two
                // boolean ones return true.
                MSDocker.pluginManager().iniProcessAndApplication(pluginPkgName, launchIntent, new IActivityCallback.Stub() {
                    @Override
                    public void onColdLaunch(boolean launchFailed, Intent intent, String processName, String activity, boolean isAlive) {

                    }

                    @Override
                    public void onLaunchActivity() {

                    }

                    @Override
                    public void onActivityCreate() {

                    }

                    @Override
                    public void onActivityResume() {

                    }

                    @Override
                    public boolean onActivityFirstFrame(ActivityInfo activityInfo) {
                        return true;
                    }

                    @Override
                    public boolean onActivityDestroy() {
                        return true;
                    }

                    @Override
                    public void onApplicationCreate(String processName, String packageName) {
                        Log.i("AppEnterActivity", "startColdLaunch onApplicationCreate " + processName + ", " + packageName);
                        // When the created process is named after this app's own package, the host
                        // splash is started as not running; any other process name completes the
                        // cold launch by writing the flag file and dropping this callback.
                        if (activity.getPackageName().equals(processName)) {
                            startHostSplashLaunch(false, this);
                        } else {
                            finishColdLaunch(this);
                        }
                    }
                }, userId);
            }
        }, 100);
    }

    private void startHotLaunch() {
        Intent launchIntent = PluginUtils.getLaunchIntent(activity, pluginPkgName, userId);
        // With no launch intent this returns without finishing, leaving the screen open.
        if (launchIntent == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // The app_start flag in the bundle is passed to the container's start call together with
        // the launch intent.
        bundle.putBoolean("app_start", true);

        int launchStatus = MSDocker.pluginManager().startMainActivityByService(launchIntent, null, -1, bundle, new IActivityCallback.Stub() {
            @Override
            public void onColdLaunch(boolean launchFailed, Intent intent, String processName, String activity, boolean isAlive) {
                // After a successful cold launch, a 3-second timer finishes the screen in case no
                // resume, first-frame or destroy callback has done it first.
                if (!launchFailed && !isFinishing()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                finish();
                            }
                        }
                    }, 3000);
                }
            }

            @Override
            public void onLaunchActivity() {
            }

            @Override
            public void onActivityCreate() {

            }

            @Override
            public void onActivityResume() {
                Log.i("AppEnterActivity", "startHotLaunch onActivityResume ");
                // Resume, first frame and destroy each close this screen; the isFinishing checks
                // keep finish from running twice.
                if (!isFinishing()) {
                    finish();
                }
            }

            @Override
            public boolean onActivityFirstFrame(ActivityInfo activityInfo) {
                Log.i("AppEnterActivity", "startHotLaunch onActivityFirstFrame ");
                if (!isFinishing()) {
                    finish();
                }
                return true;
            }

            @Override
            public boolean onActivityDestroy() {
                Log.i("AppEnterActivity", "startHotLaunch onActivityDestroy ");
                if (!isFinishing()) {
                    finish();
                }
                return true;
            }

            @Override
            public void onApplicationCreate(String processName, String packageName) {
                Log.i("AppEnterActivity", "startHotLaunch onApplicationCreate " + processName + ", " + packageName);
            }
        }, userId);

        // The status returned by startMainActivityByService is only logged; failures surface
        // through the callbacks.
        Log.i("AppEnterActivity", "startHotLaunch launchStatus " + launchStatus);
    }



    private void startHostSplashLaunch(boolean pluginIsRunning, IActivityCallback.Stub callback) {
        try {
            Log.i("AppEnterActivity", "start64HostSplashLaunch " + activity.getCallingPackage());
            // The action is the caller's package plus ".action.plugin_launch" and the intent is
            // limited to that package, e.g. caller a.b gives a.b.action.plugin_launch.
            Intent intent = new Intent(activity.getCallingPackage() + ".action.plugin_launch");
            intent.setPackage(activity.getCallingPackage());
            intent.putExtra("pkg_name", pluginPkgName);
            intent.putExtra("user_id", userId);
            intent.putExtra("app_name", pluginAppName);
            intent.putExtra("plugin_is_running", pluginIsRunning);
            if (!pluginIsRunning) {
                try {
                    // For package x.y and user 0 the file is x.y_0_cold_launch_flag in the files
                    // directory; an old copy is deleted so that only finishColdLaunch can make it
                    // exist again.
                    coldLaunchFlagFile = new File(activity.getFilesDir(), pluginPkgName + "_" + userId + "_cold_launch_flag");
                    if (coldLaunchFlagFile.exists()) {
                        coldLaunchFlagFile.delete();
                    }
                    intent.putExtra("plugin_cold_launch_flag_file", coldLaunchFlagFile.getAbsolutePath());
                } catch (Exception e) {
                    Log.e("AppEnterActivity", "" + e);
                }
            }
            // When the host has no activity for the action, startActivityForResult throws, which
            // shows the not-found toast and finishes.
            activity.startActivityForResult(intent, 2);
        } catch (Exception e) {
            Log.e("AppEnterActivity", "" + e);
            Toast.makeText(activity.getApplicationContext(), R.string.not_found_launch_activity, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void finishColdLaunch(IActivityCallback.Stub callback) {
        try {
            // An exception here, including an unset coldLaunchFlagFile, is only logged, and the
            // callback is still removed.
            if (!coldLaunchFlagFile.exists()) {
                coldLaunchFlagFile.createNewFile();
            }
        } catch (Exception e) {
            Log.e("AppEnterActivity", "" + e);
        }
        // Removing the callback is posted to the main looper, after which the container stops
        // calling it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    MSDocker.pluginManager().removeActivityCallback(callback, userId);
                }
            }
        });
    }




    /**
     * Copies the ini and user-config files named by the intent into per-user files, such as
     * Docker_ini_0 for user 0, only when both sources exist and at least one copy is missing;
     * existing copies are left in place.
     */
    private void prepareDockerConfig(Intent launchIntent) {
        if (launchIntent == null) {
            return;
        }
        String iniPath = SecExtraUtil.getStringExtra(getIntent(), "docker_ini_file");
        String userConfigPath = SecExtraUtil.getStringExtra(getIntent(), "docker_user_config_file");
        if (iniPath != null && userConfigPath != null && new File(iniPath).exists() && new File(userConfigPath).exists()) {
            File iniFile = new File(activity.getFilesDir(), "Docker_ini_" + userId);
            File userConfigFile = new File(activity.getFilesDir(), "Docker_user_config_" + userId);
            if (!iniFile.exists() || !userConfigFile.exists()) {
                ArchiveExtractor.copyFile(new File(iniPath), iniFile);
                ArchiveExtractor.copyFile(new File(userConfigPath), userConfigFile);
            }
        }
    }
}
