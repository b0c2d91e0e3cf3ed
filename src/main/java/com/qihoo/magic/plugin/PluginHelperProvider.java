/*
 * Serves a fixed set of commands to a few allowed calling packages through ContentProvider.call.
 * Each command works on one plugin package and user id, read either from each call's extras or
 * once from a bundled JSON asset. The commands launch the plugin inside the plugin manager,
 * install the plugin or its data first when the plugin manager lacks it, store and read Boolean
 * flags, and register binder callbacks. Launching is a handshake under the provider's lock:
 * launchWithNoCallback creates a CallbackRelay that the plugin manager notifies, and launch hands
 * over the callback that should hear of the plugin's application creation, whichever of the two
 * arrives first. InstallResultCallback resumes a launch or a data transfer once an install
 * finishes.
 */
package com.qihoo.magic.plugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.qihoo.msdocker.MSDocker;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import magic.BundleUtils;
import magic.DataTransferTask;
import magic.IAppStateCallback;
import magic.MagicPreferences;
import magic.InstallTask;
import magic.LaunchTask;
import magic.PluginUtils;
import magic.JsonAssetReader;
import magic.PluginApkInstaller;
import magic.PluginDataInstaller;
import magic.ReportManager;

import org.json.JSONObject;

public class PluginHelperProvider extends ContentProvider {
    private final static String TAG = "PluginHelperProvider";
    /**
     * Relay created by launchWithNoCallback for the current launch; cleared once a creation has
     * been delivered to a launch callback.
     */
    private CallbackRelay launchCallback;
    /**
     * Callback from launch() parked here while no relay exists yet; launchWithNoCallback moves it
     * into the next relay it creates.
     */
    private IActivityCallback pendingCallback;
    /**
     * Flags written by set_key_value; only Boolean values are ever read back.
     */
    private ConcurrentHashMap<String, Object> keyValues = new ConcurrentHashMap<String, Object>();

    /**
     * Set by app_callback; told of this app's creation and of activity launches, with the plugin's
     * storage sizes.
     */
    private IAppStateCallback appStateCallback;
    /**
     * The plugin package and user id every command works on; an empty pluginPkg makes call()
     * return null.
     */
    private String pluginPkg;
    private int userId;
    /**
     * Set by the relay when the plugin's application is created before any launch callback is
     * waiting, so that a later launch() can replay createdPkg and createdInfo at once.
     */
    private boolean appCreated = false;
    private String createdPkg;
    private String createdInfo;
    /**
     * When true, a missing plugin is installed from the APK path of the phone's copy rather than
     * from its system package info; only loadMeta can set it true.
     */
    private boolean independentInstall;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Only call() does work; this and the other table-style methods return null or -1.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return -1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return -1;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Log.w("xxxxx", "call");
        Bundle result = null;
        try {
            // The package name comes from the uid of the process making this IPC call, so the
            // checks below rest on the real caller rather than on anything in the extras.
            int uid = Binder.getCallingUid();
            String callPkg = getContext().getPackageManager().getNameForUid(uid);
            // the known host apps are only trusted when their signature matches
            if (("com.qihoo.magic".equals(callPkg) || "com.qihoo.magicmutiple".equals(callPkg))
                    && !"898E39E0DCE87A5CED8BCDBA460907BB"
                    .equalsIgnoreCase(PluginUtils.getSignatureMd5(getContext(), callPkg))) {
                return null;
            }
            // Host callers are the first listed package and this app itself; the second listed
            // package passes too but may only run a data transfer, and every other caller gets
            // null.
            boolean hostCaller = "com.qihoo.magic".equals(callPkg)
                    || getContext().getPackageName().equals(callPkg);
            if (!hostCaller && !"com.qihoo.magicmutiple".equals(callPkg)) {
                return null;
            }
            // Plugin info is written under the same lock that the launch handshake and the relay's
            // onApplicationCreate hold.
            synchronized (this) {
                // The caller's extras replace the values on every call, while the asset is read
                // only until a plugin package is found.
                if (PluginUtils.isPluginInfoFromCaller()) {
                    readPluginInfo(extras);
                } else {
                    loadMeta();
                }
                if (TextUtils.isEmpty(pluginPkg)) {
                    return null;
                }
            }
            // Method names not listed leave result null; only the two key-value reads return a
            // bundle.
            if (hostCaller) {
                if ("app_callback".equals(method)) {
                    setAppCallback(extras);
                } else if ("launch".equals(method)) {
                    launch(extras);
                } else if ("remove_activity_callback".equals(method)) {
                    removeActivityCallback(extras);
                } else if ("set_key_value".equals(method)) {
                    setKeyValues(extras);
                } else if ("get_key_value".equals(method)) {
                    result = getKeyValue(arg);
                } else if ("get_keys_values".equals(method)) {
                    result = getKeysValues(extras);
                } else if ("launch_with_no_callback".equals(method)) {
                    launchWithNoCallback(extras);
                } else if ("data_transfer".equals(method)) {
                    handleDataTransfer(extras);
                } else if ("set_report_value".equals(method)) {
                    ReportManager.getInstance().reportResults(extras);
                }
            } else if ("com.qihoo.magicmutiple".equals(callPkg)) {
                handleDataTransfer(extras);
            }
        } catch (Exception ex) {
            // Any failure in a command is only logged, and the caller then gets null, since only
            // the two reads set result and nothing runs after them.
            Log.e(TAG, "" + ex);
        }
        return result;
    }

    /** Tells a data transfer's caller, when there is one, that the transfer failed. */
    private static void reportTransferFailed(IPackageInstallCallback callback) {
        if (callback != null) {
            try {
                // An empty package name and false are what every failure path of the transfer
                // reports.
                callback.onFinished("", false);
            } catch (Exception ex) {
                Log.e(TAG, "" + ex);
            }
        }
    }

    /**
     * Two actions install a plugin APK sent in the extras, each on its own thread. Any other
     * request moves the host's data into the plugin when preferences say no transfer has happened
     * yet, installing the plugin first if the plugin manager lacks it; otherwise the caller is
     * just told it failed.
     */
    private void handleDataTransfer(final Bundle extras) {
        if (extras != null) {
            final String action = extras.getString("action");
            // taken now: a later call may overwrite the fields before the thread runs
            final String pkg = pluginPkg;
            final int pluginId = userId;
            if ("install_inner_plugin".equals(action)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A random UUID file name in the cache directory keeps concurrent installs
                        // from writing to the same file.
                        String filepath = getContext().getCacheDir().getAbsolutePath()
                                + File.separator + UUID.randomUUID().toString() + ".apk";
                        PluginApkInstaller.copyApkFromBundle(getContext(), extras, filepath);
                        PluginApkInstaller.installPluginWithCallback(getContext(), extras, filepath, pkg, pluginId);
                    }
                }).start();
                return;
            } else if ("update_install_plugin_to_download_plugin".equals(action)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String filepath = getContext().getCacheDir().getAbsolutePath()
                                + File.separator + UUID.randomUUID().toString() + ".apk";
                        PluginApkInstaller.copyApkFromBundle(getContext(), extras, filepath);
                        // Differs from the branch above only in the installer method it calls.
                        PluginApkInstaller.installPluginOrDowngrade(getContext(), extras, filepath, pkg, pluginId);
                    }
                }).start();
                return;
            }
        }
        Log.d(TAG, "handle data " + extras + ", " + MagicPreferences.isDataTransferred(getContext()));
        // Once MagicPreferences reports the transfer done, or when extras are missing, nothing is
        // transferred and the else branch reports failure.
        if (!MagicPreferences.isDataTransferred(getContext()) && extras != null) {
            String pkg = pluginPkg;
            int pluginId = userId;
            IBinder callbackBinder = BundleUtils.getBinder(extras, "binder__");
            IPackageInstallCallback callback = null;
            if (callbackBinder != null) {
                callback = IPackageInstallCallback.Stub.asInterface(callbackBinder);
            }
            // Missing keys read as 0 and null; format defaults to false, so the data is not
            // unzipped unless the caller asks.
            long size = extras.getLong("size");
            String name = extras.getString("name");
            String path = extras.getString("tmp");
            boolean needUnzip = false;
            if (extras.containsKey("format")) {
                needUnzip = extras.getBoolean("format");
            }
            // With the plugin already known to the plugin manager for this user, the data goes in
            // at once; otherwise the phone's installed copy is installed first, and
            // DataTransferTask carries the arguments until InstallResultCallback resumes the
            // transfer.
            if (MSDocker.pluginManager().getPackageInfo(pkg, 0, pluginId) != null) {
                new PluginDataInstaller().install(getContext(), pkg, pluginId, needUnzip, path, name, size, callback);
            } else {
                try {
                    PackageInfo info = getContext().getPackageManager().getPackageInfo(pkg, 0);
                    DataTransferTask callbackWrapper = new DataTransferTask(
                            getContext(), pkg, pluginId, callback, needUnzip, path, size, name);
                    InstallResultCallback installResultCallback = new InstallResultCallback(callbackWrapper);
                    MSDocker.pluginManager().installPackageFromSys(info, pluginId, installResultCallback);
                } catch (Exception ex) {
                    Log.e(TAG, "" + ex);
                    // e.g. not on the phone either: the caller is told the transfer failed
                    reportTransferFailed(callback);
                }
            }
        } else {
            try {
                // Also reached with null extras; any failure reading the binder or calling back is
                // only logged.
                IBinder callbackBinder = BundleUtils.getBinder(extras, "binder__");
                if (callbackBinder != null) {
                    IPackageInstallCallback.Stub.asInterface(callbackBinder).onFinished("", false);
                }
            } catch (Exception ex) {
                Log.e(TAG, "" + ex);
            }
        }
    }

    /**
     * Every non-empty key of the bundle is stored, a repeated key overwriting the earlier value.
     * ConcurrentHashMap rejects null values, so a key that maps to null throws, the keys after it
     * are not stored, and call() logs the exception.
     */
    private void setKeyValues(Bundle bundle) {
        if (bundle != null) {
            Set<String> ks = bundle.keySet();
            if (ks != null) {
                for (String key : ks) {
                    if (!TextUtils.isEmpty(key)) {
                        keyValues.put(key, bundle.get(key));
                    }
                }
            }
        }
    }

    /**
     * Returns null for an empty key, and otherwise a bundle that holds the key only when its
     * stored value is a Boolean; e.g. after set_key_value with a=true and b="x", asking for b
     * gives an empty bundle.
     */
    private Bundle getKeyValue(String arg) {
        Bundle bundle = null;
        if (!TextUtils.isEmpty(arg)) {
            bundle = new Bundle();
            Object value = keyValues.get(arg);
            if (value != null && value instanceof Boolean) {
                bundle.putBoolean(arg, (Boolean) value);
            }
        }
        return bundle;
    }

    /**
     * Reads the key list under "paras"; e.g. paras [a, b, ""] with a=true and b="x" stored gives a
     * bundle with just a=true. Without the list the result is null.
     */
    private Bundle getKeysValues(Bundle extras) {
        if (extras != null) {
            ArrayList<String> arg = extras.getStringArrayList("paras");
            if (arg != null) {
                Bundle bundle = new Bundle();
                for (String key : arg) {
                    if (!TextUtils.isEmpty(key)) {
                        Object value = keyValues.get(key);
                        if (value != null && value instanceof Boolean) {
                            bundle.putBoolean(key, (Boolean) value);
                        }
                    }
                }
                return bundle;
            }
        }
        return null;
    }

    /**
     * Unregisters a host activity callback from the plugin manager for the current user id.
     */
    private void removeActivityCallback(Bundle extras) {
        if (extras != null) {
            IBinder callbackBinder = BundleUtils.getBinder(extras, "binder__");
            if (callbackBinder != null) {
                IActivityCallback callback = IActivityCallback.Stub.asInterface(callbackBinder);
                MSDocker.pluginManager().removeActivityCallback(callback, userId);
            }
        }
    }


    /**
     * A later call replaces the callback; a bundle without a binder keeps the old one.
     */
    private void setAppCallback(Bundle extras) {
        synchronized (this) {
            if (extras != null) {
                IBinder callbackBinder = BundleUtils.getBinder(extras, "binder__");
                if (callbackBinder != null) {
                    appStateCallback = IAppStateCallback.Stub.asInterface(callbackBinder);
                }
            }
        }
    }

    /**
     * Three cases let the handshake run in either order. If the plugin already reported creation,
     * the callback hears it now and the handshake is reset. If a relay exists, it will forward the
     * creation. Otherwise the callback waits in pendingCallback for the next relay. A null
     * callback still takes part: in the first case it clears appCreated without anyone being told.
     */
    private void launch(Bundle extras) {
        synchronized (this) {
            if (extras != null) {
                IBinder callbackBinder = BundleUtils.getBinder(extras, "binder__");
                IActivityCallback callback = null;
                if (callbackBinder != null) {
                    callback = IActivityCallback.Stub.asInterface(callbackBinder);
                }
                if (appCreated) {
                    if (callback != null) {
                        try {
                            callback.onApplicationCreate(createdPkg, createdInfo);
                        } catch (Exception ex) {
                            Log.e(TAG, "" + ex);
                        }
                    }
                    appCreated = false;
                    launchCallback = null;
                    pendingCallback = null;
                } else if (launchCallback != null) {
                    launchCallback.setPendingCallback(callback);
                } else {
                    pendingCallback = callback;
                }
            }
        }
    }

    /**
     * Each call replaces the relay and clears any earlier creation flag. The plugin is started
     * outside the lock, with the relay read under it.
     */
    private void launchWithNoCallback(Bundle extras) {
        CallbackRelay relay;
        synchronized (this) {
            appCreated = false;
            if (extras != null) {
                // Uses the "host_callback" key, not "binder__"; the relay tells this callback only
                // of this app's own creation.
                IBinder callbackBinder = BundleUtils.getBinder(extras, "host_callback");
                IActivityCallback callback = null;
                if (callbackBinder != null) {
                    callback = IActivityCallback.Stub.asInterface(callbackBinder);
                }
                launchCallback = new CallbackRelay(callback);
                if (pendingCallback != null) {
                    launchCallback.setPendingCallback(pendingCallback);
                }
            }
            // With null extras this is the existing relay, which may be null.
            relay = launchCallback;
        }
        String pkg = pluginPkg;
        int pluginId = userId;
        Intent intent = PluginUtils.getLaunchIntent(getContext(), pkg, pluginId);
        // An installed plugin is started directly with the relay as its callback. Otherwise it is
        // installed first, and LaunchTask holds the launch arguments until InstallResultCallback
        // starts it after a successful install.
        if (MSDocker.pluginManager().getPackageInfo(pkg, 0, pluginId) != null) {
            MSDocker.pluginManager()
                    .iniProcessAndApplication(pkg, intent, relay, pluginId);
        } else {
            try {
                PackageInfo info = getContext().getPackageManager().getPackageInfo(pkg, 0);
                LaunchTask callbackWrapper = new LaunchTask(
                        pkg, intent, relay, pluginId);
                InstallResultCallback installResultCallback = new InstallResultCallback(callbackWrapper);
                if (independentInstall) {
                    // publicSourceDir is the path of the APK installed on the phone.
                    MSDocker.pluginManager().installPackage(info.applicationInfo.publicSourceDir, 0, installResultCallback, pluginId);
                } else {
                    MSDocker.pluginManager().installPackageFromSys(info, pluginId, installResultCallback);
                }
            } catch (Exception ex) {
                // If the package is not on the phone either, getPackageInfo throws, nothing is
                // launched and the relay hears nothing.
                Log.e(TAG, "" + ex);
            }
        }
    }

    /**
     * Reads the asset only while no plugin package is known, so after one success later calls
     * reuse the values. optString and optInt give an empty string and 0 for missing keys; an empty
     * pluginPkg makes call() return null and try the asset again next time.
     */
    private void loadMeta() {
        if (TextUtils.isEmpty(pluginPkg)) {
            JSONObject object = JsonAssetReader.readJsonAsset(getContext(), "magic-meta.json");
            if (object != null) {
                pluginPkg = object.optString("plugin_pkg");
                userId = object.optInt("plugin_userid");
                independentInstall = object.optBoolean("is_independent_with_app_in_phone", false);
            }
        }
    }

    /**
     * Overwrites the plugin info on each call, defaulting to an empty package and user 0;
     * independent install is always off on this path. Null extras keep the previous values.
     */
    private void readPluginInfo(Bundle extras) {
        if (extras != null) {
            pluginPkg = extras.getString("pkg_name", "");
            userId = extras.getInt("user_id", 0);
            independentInstall = false;
        }
    }

    /**
     * Callback that the plugin manager notifies while it launches the plugin. It forwards the
     * plugin's application creation to the launch() callback held in its own pendingCallback,
     * which shadows the provider field of the same name. It forwards this app's own creation to
     * the host callback and appStateCallback.
     */
    class CallbackRelay extends IActivityCallback.Stub {
        private IActivityCallback hostCallback;
        private IActivityCallback pendingCallback;

        private CallbackRelay(IActivityCallback hostCallback) {
            this.hostCallback = hostCallback;
        }

        public void setPendingCallback(IActivityCallback pendingCallback) {
            this.pendingCallback = pendingCallback;
        }

        /**
         * Activity events other than onLaunchActivity and onApplicationCreate are ignored; the two
         * boolean ones return true.
         */
        @Override
        public void onActivityCreate() {

        }

        @Override
        public boolean onActivityDestroy() {
            return true;
        }

        @Override
        public void onApplicationCreate(String packageName, String msg) {
            // Holds the provider lock so the creation flags and the launch() handshake fields
            // change together.
            synchronized (PluginHelperProvider.this) {
                if (!TextUtils.isEmpty(pluginPkg) && pluginPkg.equals(packageName)) {
                    // Recorded first so that, when no callback is waiting, a later launch() can
                    // replay it.
                    appCreated = true;
                    createdPkg = packageName;
                    createdInfo = msg;
                    try {
                        if (pendingCallback != null) {
                            pendingCallback.onApplicationCreate(packageName, msg);
                            // Delivered once: the relay and the provider's parked callback are
                            // cleared and the flag reset, so the next launch() parks its callback
                            // for a new relay.
                            pendingCallback = null;
                            appCreated = false;
                            launchCallback = null;
                            PluginHelperProvider.this.pendingCallback = null;
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "" + ex);
                    }
                }
                // Checked apart from the plugin branch, so both run when the plugin package is
                // this app's own package name.
                if (getContext().getPackageName().equals(packageName)) {
                    try {
                        if (hostCallback != null) {
                            hostCallback.onApplicationCreate(packageName, msg);
                            // The host callback is told only once per relay.
                            hostCallback = null;
                        }
                        if (appStateCallback != null) {
                            Bundle extras = new Bundle();
                            Bundle bundle = MSDocker.pluginManager().getAppStorageInfo(pluginPkg, userId);
                            if (bundle != null) {
                                long appSize = bundle.getLong("app", 0L);
                                long dataSize = bundle.getLong("data", 0L);
                                long cacheSize = bundle.getLong("cache", 0L);
                                // Sum of the three sizes, each defaulting to 0; e.g. app 10, data
                                // 5 and cache 2 give app_storage 17. When the plugin manager
                                // returns no bundle, the extras go out empty.
                                extras.putLong("app_storage", appSize + dataSize + cacheSize);
                                extras.putLong("app", appSize);
                                extras.putLong("data", dataSize);
                                extras.putLong("cache", cacheSize);
                            }
                            appStateCallback.onApplicationCreate(packageName, msg, extras);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "" + ex);
                    }
                }
            }
        }

        @Override
        public void onActivityResume() {

        }

        @Override
        public boolean onActivityFirstFrame(ActivityInfo ai) {
            return true;
        }

        @Override
        public void onColdLaunch(boolean isSystemPm, Intent rawIntent, String pluginPkg, String hostPkg, boolean systemHook) {

        }

        @Override
        public void onLaunchActivity() {
            // Sends the same storage report as onApplicationCreate on every activity launch, but
            // without taking the provider lock.
            if (appStateCallback != null) {
                try {
                    Bundle extras = new Bundle();
                    Bundle bundle = MSDocker.pluginManager().getAppStorageInfo(pluginPkg, userId);
                    if (bundle != null) {
                        long appSize = bundle.getLong("app", 0L);
                        long dataSize = bundle.getLong("data", 0L);
                        long cacheSize = bundle.getLong("cache", 0L);
                        extras.putLong("app_storage", appSize + dataSize + cacheSize);
                        extras.putLong("app", appSize);
                        extras.putLong("data", dataSize);
                        extras.putLong("cache", cacheSize);
                    }
                    appStateCallback.onLaunchActivity(extras);
                } catch (Exception ex) {
                    Log.e(TAG, "" + ex);
                }
            }
        }
    }

    /**
     * Passed to the plugin manager's install calls; its task says what to resume when the install
     * ends. Progress and start events are ignored.
     */
    private class InstallResultCallback extends IPackageInstallCallback.Stub {
        private final InstallTask task;

        private InstallResultCallback(InstallTask task) {
            this.task = task;
        }

        @Override
        public void onProgress(String pkg, int progress) {

        }

        @Override
        public void onStarted(String pkg) {

        }

        @Override
        public void onFinished(String pkg, boolean success) {
            if (task != null) {
                // type 0 continues a launch, type 1 continues a data transfer; neither goes on
                // after a failed install, and the transfer's caller is told it failed
                if (task.getType() == 0) {
                    // The cast relies on type 0 coming from a LaunchTask, as built in
                    // launchWithNoCallback, just as type 1 below relies on the DataTransferTask
                    // built in handleDataTransfer.
                    LaunchTask launchTask = (LaunchTask) task;
                    if (success) {
                        MSDocker.pluginManager().iniProcessAndApplication(
                                launchTask.packageName, launchTask.intent, launchTask.callback, launchTask.userId);
                    }
                } else if (task.getType() == 1) {
                    DataTransferTask transferTask = (DataTransferTask) task;
                    if (success) {
                        new PluginDataInstaller().install(transferTask.context, transferTask.packageName, transferTask.userId, transferTask.format,
                                transferTask.tmpPath, transferTask.name, transferTask.size, transferTask.callback);
                    } else {
                        reportTransferFailed(transferTask.callback);
                    }
                }
            }
        }
    }
}
