package com.dralerio.droidplugin;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.CompatibilityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.pm.PluginManager;
import com.dralerio.droidplugin.pm.ProcessStubInfo;
import com.dralerio.helper.Log;
import com.qihoo.plugin.PluginConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import lanrovex.ActivityThreadMirror;
import lanrovex.IPluginService;
import lanrovex.LoadedApkMirror;
import lanrovex.PluginProcessManager;
import magic.ProcessUtils;

/**
 * Brings up the engine in each process of the app. The host (the package's main process) runs
 * the engine itself: PluginManager and PluginProcessManager, whose binder the main provider hands
 * out. A plugin process ("<pkg>:Plugin<N>") starts its DockerClient and runs the container app
 * the host assigned to it.
 */
public class PluginApplication extends Application {
    private static final String TAG = "PluginApplication";
    /**
     * The provider call method and the Bundle key of the engine binder; MainProvider.call and
     * getPluginService must use the same two strings.
     */
    private static final String INIT_METHOD = "_docker_|_init_";
    private static final String BINDER_KEY = "_docker_|_binder_";
    /**
     * Set in attachBaseContext of every process, so it is null only before the Application
     * attaches.
     */
    private static Context appContext;
    private static IPluginService pluginService;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = this;
        // Only the main process, whose name equals the package name, builds the engine; every
        // other process reaches it through MainProvider.
        if (getPackageName().equals(getProcessName())) {
            PluginProcessManager processManager = new PluginProcessManager(this);
            processManager.init(PluginManager.getInstance(), true);
            // Assigned after init returns; until then MainProvider.call answers null.
            pluginService = processManager;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (isPluginProcess()) {
            // Must come before bindStubProcess, which uses the DockerClient instance and its
            // cached ActivityThread.
            DockerClient.init(this);
            bindStubProcess();
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getProcessName() {
        // Application.getProcessName exists from API 28 (P); earlier releases go through
        // ProcessUtils.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : ProcessUtils.getProcessName();
    }

    public static boolean isPluginProcess() {
        String name = getProcessName();
        // A substring match: "<pkg>:Plugin3" counts, and so does any other name containing
        // ":Plugin".
        return name != null && name.contains(":Plugin");
    }

    /**
     * The container app this plugin process runs (null in the host).
     */
    public static String getPluginDefaultPackageName() {
        return DockerClient.getPackageName();
    }

    /**
     * The engine binder: the engine itself in the host, through the main provider elsewhere
     * (null only when the host cannot be reached).
     */
    public static synchronized IPluginService getPluginService() {
        // The cached binder is kept while its remote side lives; once the host dies, the main
        // provider is asked again.
        if (pluginService != null && pluginService.asBinder().isBinderAlive()) {
            return pluginService;
        }
        try {
            // Calling the main provider starts the host process if it is not running.
            Bundle bundle = appContext.getContentResolver().call(Uri.parse("content://" + PluginConstants.MAIN_AUTHORITY), INIT_METHOD,
                    null, null);
            // A null Bundle (another method, or the engine not yet set) leaves the cache null.
            pluginService = bundle != null ? IPluginService.Stub.asInterface(bundle.getBinder(BINDER_KEY)) : null;
        } catch (Exception e) {
            // On an exception the field is left as it was, so its previous value is returned.
            Log.e(TAG, "engine unreachable", e);
        }
        return pluginService;
    }

    /**
     * Makes this stub process run the container app the host reserved it for: DockerClient is
     * attached, the process registers with the host and reports itself up, the app's Application
     * is made, its providers installed and the Application created, and the host hears it. A stub
     * process started for nothing stays unbound.
     */
    private void bindStubProcess() {
        IPluginService service = getPluginService();
        String stubProcess = getProcessName();
        // The host keeps the stub-to-app assignment; a process it did not reserve gets null here.
        ProcessStubInfo stub = service != null ? service.getProcessStubInfo(stubProcess) : null;
        if (stub == null) {
            Log.w(TAG, "%s is not assigned to a container app", stubProcess);
            return;
        }
        try {
            DockerClient client = DockerClient.getInstance();
            // attach goes first: the package, user and process name it stores are read by every
            // step below.
            client.attach(stub.packageName, stub.targetProcessName, stub.userId,
                    service.getVirtualUid(stub.packageName, -1, stub.userId));
            service.registerProcess(stubProcess, stub.targetProcessName, stub.packageName, client.asBinder(), 1, stub.userId);
            service.registerApplicationCallback(0, stub, client.asBinder(), 0);
            // the stub process itself is up: reported under this app's package, before the container app
            service.onApplicationCreate(getPackageName(), stubProcess, stub.userId);
            ApplicationInfo info = service.getApplicationInfo(stub.packageName, 0, stub.userId);
            Object compatibilityInfo = CompatibilityInfo.DEFAULT_COMPATIBILITY_INFO;
            // A LoadedApk for the container app's ApplicationInfo, made as the system makes one at
            // app start.
            Object loadedApk = ActivityThreadMirror.getPackageInfoNoCheck.invoke(DockerClient.getCurrentActivityThread(), info, compatibilityInfo);
            // false makes the app's own Application class; a null Instrumentation means onCreate
            // is not called yet.
            Application app = LoadedApkMirror.makeApplication.invoke(loadedApk, false, null);
            // Providers are installed before Application.onCreate, the order of a normal app
            // start.
            for (ProviderInfo provider : installProviders(app, service.getPackageInfo(stub.packageName, PackageManager.GET_PROVIDERS, stub.userId),
                    stub.targetProcessName)) {
                // stubProvider gives null when the manifest declares no provider for this process.
                service.onProviderCreated(provider, stubProvider(stubProcess), stub.userId);
            }
            // Providers are wrapped and manifest receivers registered before the app's onCreate
            // runs.
            client.onApplicationCreated(stub.packageName, app, compatibilityInfo);
            ((ActivityThread) DockerClient.getCurrentActivityThread()).getInstrumentation().callApplicationOnCreate(app);
            // Reported a second time, now under the container app and its own process name.
            service.onApplicationCreate(stub.packageName, stub.targetProcessName, stub.userId);
        } catch (Exception e) {
            // Failures are only logged; attach and the registrations already made stay in effect.
            Log.e(TAG, "cannot run " + stub.packageName + " in " + stubProcess, e);
        }
    }

    /**
     * The app's providers of this process go into the ActivityThread, as at a real app start, so
     * the stub provider (ProxyContentProvider) finds them here. Returns those installed.
     */
    private static List<ProviderInfo> installProviders(Application app, PackageInfo info, String processName) throws ReflectiveOperationException {
        List<ProviderInfo> providers = new ArrayList<>();
        // No PackageInfo or no providers gives an empty list, and nothing is installed.
        for (ProviderInfo provider : info != null && info.providers != null ? info.providers : new ProviderInfo[0]) {
            // A provider with no processName runs in the default process, which is named after its
            // package.
            if (processName.equals(provider.processName != null ? provider.processName : provider.packageName)) {
                providers.add(provider);
            }
        }
        if (!providers.isEmpty()) {
            // installContentProviders is a hidden ActivityThread method; its name and parameter
            // types must match the platform's.
            Method install = ActivityThread.class.getDeclaredMethod("installContentProviders", Context.class, List.class);
            install.setAccessible(true);
            install.invoke(DockerClient.getCurrentActivityThread(), app, providers);
        }
        return providers;
    }

    /** The stub provider (ProxyContentProvider$P<N>) the manifest declares for this stub process. */
    private ProviderInfo stubProvider(String stubProcess) throws PackageManager.NameNotFoundException {
        // The first provider declared for this process name, or null when there is none.
        for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            if (stubProcess.equals(provider.processName)) {
                return provider;
            }
        }
        return null;
    }

    /**
     * The main provider (PluginConstants.MAIN_AUTHORITY, host process): hands out the engine
     * binder.
     */
    public static class MainProvider extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Read once, so the null check and the use see the same value.
            IPluginService service = pluginService;
            if (!INIT_METHOD.equals(method) || service == null) {
                return null;
            }
            Bundle bundle = new Bundle();
            bundle.putBinder(BINDER_KEY, service.asBinder());
            return bundle;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only call is served; the data operations return null or 0.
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
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
