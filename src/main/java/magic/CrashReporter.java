/*
 * Process-wide crash handling. getInstance builds one CrashReporter and registers its
 * CrashCallback with CrashReportManager, which calls back to throttle crashes, choose a collector
 * mode, name dump files and add extra info. Throttling counters live in the "crash_config"
 * preference store under keys built from the process name and crash type. The limits they are
 * checked against come from crash_config.ini, loaded by loadLimits in onCrash, or are the defaults
 * until then. init prepares the native dump directory. In the core process, init also registers a
 * receiver that uploads pending reports after connectivity returns and dispatches upgrade-alert
 * intents.
 */
package magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.dralerio.droidplugin.hook.HookFactory;
import com.qihoo.magic.plugin.DockerApplication;
import com.qihoo.msdocker.MSDocker;
import com.qihoo.msdocker.utils.SecExtraUtil;
import com.qihoo360.breakpad.BreakpadNative;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CrashReporter {

    /**
     * Created and read under the class lock in getInstance.
     */
    private static CrashReporter instance;

    private final static String TAG = "ee";
    /**
     * Registered only by init in the core process.
     */
    private final BroadcastReceiver networkReceiver;
    private final CrashCallback crashCallback;

    /**
     * The preference store holding the throttling counters, not the ini file read by CrashConfig.
     */
    private final String configName = "crash_config";
    private final Context appContext;
    /**
     * One instance shared by all callbacks. loadLimits overwrites all three fields on each crash.
     */
    private final CrashLimits limits = new CrashLimits();
    /**
     * Set at the end of the constructor. The callbacks read this field at call time, so their keys
     * use the real process name.
     */
    private String processName = "unknow";

    @SuppressWarnings("deprecation")
    private CrashReporter(Context context) {
        appContext = context;
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    // The alert action carries the package name as a suffix, so a prefix test
                    // matches it.
                    if (action != null && action.startsWith("ACTION_APP_UPGRADE_ALERT_")) {
                        new UpgradeAlertHandler(appContext, intent, crashCallback).handle();
                        return;
                    }
                    NetworkInfo netInfo = null;
                    Parcelable parcelableExtra = SecExtraUtil.getParcelableExtra(intent, ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (parcelableExtra != null)
                        netInfo = (NetworkInfo) parcelableExtra;
                    if (netInfo != null) {
                        // The uploading flag is set before the worker thread starts and cleared
                        // when it ends or fails to start. This stops a second upload thread while
                        // one is running.
                        if (NetworkInfo.State.CONNECTED == netInfo.getState()
                                && !uploading) {
                            try {
                                uploading = true;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Waits 5 seconds after the connect event before
                                            // uploading.
                                            Thread.sleep(5000);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            CrashReporter cr = CrashReporter.getInstance(DockerApplication.getAppContext());
                                            // Uploads with no extra info and offlineOnly set to
                                            // true.
                                            cr.upload(null, true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        uploading = false;
                                    }
                                }).start();
                            } catch (Exception e) {
                                uploading = false;
                                e.printStackTrace();

                            }
                        }
                    }
                } catch (Exception e) {
                    uploading = false;
                    e.printStackTrace();
                }

            }
        };

        crashCallback = new CrashCallback() {
            @Override
            public String getProductName() {
                String product = "";
                // The first matching host check decides the product name.
                if (PluginUtils.isMagic32Host()) {
                    product = "lanrovex_base32";
                } else if (PluginUtils.isDoubleDockerHost()) {
                    product = "magic_double_docker_32";
                } else {
                    product = "lanrovex_base";
                }
                return product;
            }

            @Override
            public Map<String, String> getExtraInfo(int which, Thread t, Object reason) {
                Map<String, String> map = new HashMap<String, String>();
                try {
                    // Plugin-version entries are added only in a plugin process; elsewhere the map
                    // is empty. plugin_ver reads like "1.2->12" (versionName, then versionCode),
                    // or "null" when no package info is found.
                    if (DockerApplication.isPluginProcess()) {
                        String pluginPackageName = DockerApplication.getPluginDefaultPackageName();
                        PackageInfo pluginInfo = MSDocker.pluginManager().getPackageInfo(pluginPackageName, 0, 0);
                        if (pluginInfo != null) {
                            map.put("plugin_ver", pluginInfo.versionName + "->" + pluginInfo.versionCode);
                            map.put("InsType", String.valueOf(MSDocker.pluginManager().getInstallType(pluginPackageName, 0)));
                        } else {
                            map.put("plugin_ver", "null");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return map;
            }

            @Override
            public boolean isDebugMode() {
                return false;
            }

            @Override
            public Map<String, String> getAdditionalInfo(int which, Thread t, Object reason) {
                return new HashMap<String, String>();
            }

            @Override
            public String getVersion() {
                return "2.6.6.1002";
            }

            @Override
            public void onCrash(int type, Thread t, Object reason) {
                // Limits are reloaded from the config file before the crash is logged, so
                // shouldHandleCrash and getCollectorMode see this type's values.
                loadLimits(type);
                printCrash(reason);
            }

            @Override
            public void onResults(int[] rets, int[] len, int[] level) {
            }

            @Override
            public void onCrashCollected(int type, String dumpfile, CollectorMode mode, Thread t, Object reason) {
                // The broadcast carries a "package:" data URI naming the default plugin package.
                // The hook factory is switched off before it is sent.
                Intent intent = new Intent("com.quxing.fenshen32.PACKAGE_EXCEPTION");
                String pluginPackageName = DockerApplication.getPluginDefaultPackageName();
                Uri data = Uri.parse("package:" + pluginPackageName);
                intent.setData(data);
                HookFactory.getInstance().setHookEnable(false);
                appContext.sendBroadcast(intent);
            }

            @Override
            public boolean shouldHandleCrash(int type, Thread t, Object reason) {
                // Keys are "<process>_<type>_<suffix>", e.g. process "p:CoreService" and type 2
                // give "p:CoreService_2_maxcount".
                String maxCountKey = String.format("%s_maxcount", processName + "_" + type);
                String timestampKey = String.format("%s_timestamp", processName + "_" + type);
                String popCountKey = String.format("%s_popcount", processName + "_" + type);

                long count = Pref.getSharedPreferences(configName).getLong(maxCountKey, 0);
                // A missing timestamp defaults to now, so the first crash ever sees zero elapsed
                // time and no reset.
                long timestamp = Pref.getSharedPreferences(configName).getLong(timestampKey, System.currentTimeMillis());

                // 超过统计间隔后重新计数
                if (Math.abs(System.currentTimeMillis() - timestamp) >= limits.interval) {
                    count = 0;
                    Pref.getSharedPreferences(configName).edit().putLong(popCountKey, 0).commit();
                }

                // The count is stored before the limit test, so refused crashes keep raising it.
                // With maxCount 5, stored counts 0 to 4 pass and the sixth crash sees 5 and is
                // refused.
                Pref.getSharedPreferences(configName).edit().putLong(maxCountKey, count + 1).commit();
                if (count >= limits.maxCount) {
                    return false;
                }

                // The timestamp moves only on accepted crashes, so the interval runs from the last
                // accepted one.
                Pref.getSharedPreferences(configName).edit().putLong(timestampKey, System.currentTimeMillis()).commit();
                return true;
            }

            @Override
            public CollectorMode getCollectorMode(int type, Thread t, Object reason) {
                String key = String.format("%s_popcount", processName + "_" + type);

                long count = Pref.getSharedPreferences(configName).getLong(key, 0);
                Pref.getSharedPreferences(configName).edit().putLong(key, count + 1).commit();

                // The counter is read, then bumped. With popMax 5, the first five calls in a
                // window get emCollector and later calls get emHideCollector, until
                // shouldHandleCrash resets the counter.
                if (count >= limits.popMax) {
                    return CollectorMode.emHideCollector;
                }

                return CollectorMode.emCollector;
            }

            @Override
            public String getCrashFileName(int type, Thread t, Object reason) {
                // The name is a prefix plus the current time in milliseconds. Type 1 uses the
                // primary prefix and any other type uses the secondary one.
                String f = String.valueOf(System.currentTimeMillis());
                if (type == 1) {
                    return CrashReportManager.getInstance(appContext).getPrimaryFilePrefix() + f;
                } else {
                    return CrashReportManager.getInstance(appContext).getSecondaryFilePrefix() + f;
                }
            }
        };

        processName = DockerApplication.getProcessName();
    }

    /**
     * The application context is stored, and the callback is attached to CrashReportManager once,
     * when the instance is first created.
     */
    public static CrashReporter getInstance(Context context) {
        synchronized (CrashReporter.class) {
            if (instance == null) {
                instance = new CrashReporter(context.getApplicationContext());
                CrashReportManager.getInstance(context.getApplicationContext()).setCallback(instance.crashCallback);
            }
            return instance;
        }
    }

    public void init() {
        try {
            // The dump directory is created and passed to BreakpadNative only when the path is
            // non-empty. Any exception in init is swallowed.
            String path = CrashReportManager.getInstance(appContext).getDumpDir();
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                file.mkdirs();
                BreakpadNative.init(CrashReportManager.getInstance(appContext).getDumpDir());
            }

            if (isCoreProcess()) {
                registerNetworkReceiver();
            }

            Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler(h);
        } catch (Exception e) {

        }
    }

    /**
     * Returns whatever CrashReportManager.upload returns.
     */
    public int upload(Map<String, String> extraInfo, boolean offlineOnly) {
        return CrashReportManager.getInstance(appContext).upload(extraInfo, offlineOnly);
    }

    public void report(Object reason) {
        // Reports as type 1, which getCrashFileName maps to the primary file prefix.
        CrashReportManager.getInstance(appContext).report(1, reason);
    }

    /**
     * Looks up "<process>_<type>" in crash_config.ini as a JSON object with "max", "interval" and
     * "popmax", e.g. {"max":3,"interval":3600000,"popmax":1}. If any field is missing or
     * malformed, the exception skips the return and all three fall back to the defaults,
     * overwriting fields set before the failure.
     */
    private void loadLimits(int type) {
        try {
            CrashConfig config = new CrashConfig(appContext);
            String itemKey = processName + "_" + type;
            String item = config.getValue(itemKey);
            if (!TextUtils.isEmpty(item)) {
                JSONObject json = new JSONObject(item);
                limits.maxCount = json.getLong("max");
                limits.interval = json.getLong("interval");
                limits.popMax = json.getLong("popmax");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        limits.maxCount = 5;
        limits.popMax = 5;
        // One day in milliseconds: 86,400,000.
        limits.interval = 24 * 60 * 60 * 1000;
        return;
    }

    private void printCrash(Object reason) {
        Log.e(TAG, "----------Crash Handler Print Begin----------");
        if (reason != null && (reason instanceof Throwable)) {
            Throwable tr = (Throwable) reason;
            if (tr.getStackTrace() != null) {
                try {
                    // Walks the cause chain. It stops at a null cause or when the chain leads back
                    // to the original reason.
                    while (tr != null) {
                        tr.printStackTrace();
                        tr = tr.getCause();
                        if (tr == reason) break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "stack trace exception:", e);
                }

            }
        } else if (reason != null && (reason instanceof String)) {
            String str = (String) reason;
            if (!TextUtils.isEmpty(str)) {
                Log.e("CrashHandler", str);
            }
        }
        Log.e(TAG, "----------Crash Handler Print End----------");
    }

    private void registerNetworkReceiver() {
        IntentFilter netFilter = new IntentFilter();
        netFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The prefix check in onReceive matches the alert action. Not exported (below API 33: a
        // signature permission), so only this app and the system reach the receiver.
        netFilter.addAction("ACTION_APP_UPGRADE_ALERT_" + appContext.getPackageName());
        // API 33 and later take the not-exported flag. Older versions protect the receiver with a
        // permission named after the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(networkReceiver, netFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(networkReceiver, netFilter,
                    appContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Volatile, so the receiver thread sees the upload thread clearing the flag.
     */
    private volatile boolean uploading = false;

    public boolean isCoreProcess() {
        // The core process is the one named "<package>:CoreService".
        return appContext != null && (appContext.getPackageName() + ":CoreService").equals(processName);
    }

    /**
     * These defaults match the fallback values in loadLimits.
     */
    private class CrashLimits {
        public long maxCount = 5;
        public long interval = 24 * 60 * 60 * 1000;
        public long popMax = 5;
    }
}
