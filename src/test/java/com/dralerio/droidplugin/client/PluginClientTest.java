package com.dralerio.droidplugin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.internal.os.ParcelBinder;
import com.dopen.bridge.PendingIntentActivityBridge;
import com.dopen.bridge.PendingIntentReceiverBridge;
import com.dopen.bridge.PendingIntentServiceBridge;
import com.dralerio.droidplugin.core.PluginContextHolder;
import com.dralerio.droidplugin.hook.handle.PluginInstrumentation;
import com.dralerio.droidplugin.stub.StubService;
import com.qihoo.magic.plugin.ContainerApps;
import com.qihoo.magic.plugin.DockerApplication;
import com.qihoo.msdocker.MSDocker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lanrovex.DockerIntents;
import lanrovex.IPluginService;

/**
 * The plugin client in a stub process "<pkg>:Plugin<N>" running a container app; and the
 * bridges whose pending intents end in that process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginClientTest.ShadowPhonePackageManager.class)
public class PluginClientTest {
    /**
     * Used both as the container app's package name and as its process name in the calls below.
     */
    public static final String PKG = "com.example.clientbox";
    static final String PING = PKG + ".PING";
    static final String CALLING = "com.dopen.bridge.pending.calling.";
    /**
     * Shared by every BoxService instance; runStubProcess clears it, so it holds only what a test
     * itself caused.
     */
    static final List<String> events = new ArrayList<>();
    /**
     * Volatile because the callbacks may set these on other threads while await polls them from
     * the test thread.
     */
    static volatile Service created;
    static volatile Intent received;
    static volatile Intent started;
    private static File apk;
    /**
     * Taken when the test instance is built, before any plugin process runs, so endPluginProcess
     * can restore it.
     */
    private final ClassLoader testClassLoader = Thread.currentThread().getContextClassLoader();

    /** The container app's classes (the APK has no code: the test's class loader serves them). */
    public static class BoxService extends Service {
        @Override
        public void onCreate() {
            created = this;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            events.add("start " + startId);
            started = intent;
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            events.add("destroy");
        }
    }

    public static class BoxReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
        }
    }

    /**
     * The phone's part: Robolectric's IPackageManager answers getApplicationInfo only;
     * getPackageInfo (LoadedApk.makeApplication asks it) is answered the same way, from the
     * phone's PackageManager.
     */
    @Implements(value = ActivityThread.class, isInAndroidSdk = false)
    public static class ShadowPhonePackageManager extends ShadowActivityThread {
        @Implementation
        public static Object getPackageManager() {
            Object base = ShadowActivityThread.getPackageManager();
            return Proxy.newProxyInstance(IPackageManager.class.getClassLoader(), new Class<?>[]{IPackageManager.class}, (proxy, method, args) -> {
                // Every call except getPackageInfo goes to Robolectric's own IPackageManager
                // unchanged.
                if (!method.getName().equals("getPackageInfo")) return method.invoke(base, args);
                try {
                    // The requested flags are ignored (always 0), and an unknown package gives
                    // null instead of an exception.
                    return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo((String) args[0], 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            });
        }
    }

    /**
     * A container app made with aapt: a launcher activity, BoxService, BoxReceiver on PING. One
     * file for the whole run: the framework caches the phone's package data by package name.
     */
    public static synchronized File buildApk() throws Exception {
        // Built once per run and reused, because the framework caches the phone's package data by
        // package name.
        if (apk != null) return apk;
        String cls = PluginClientTest.class.getName();
        // Service and receiver are nested classes of this test, named in their binary "$" form so
        // the test's class loader finds them.
        return apk = ContainerApps.apk(PKG, "android:versionCode=\"1\"", "<application><activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity><service android:name=\"" + cls + "$BoxService\"/>"
                + "<receiver android:name=\"" + cls + "$BoxReceiver\"><intent-filter><action android:name=\"" + PING + "\"/></intent-filter></receiver>"
                + "</application>");
    }

    /** The app installed on the phone, then cloned into the container for that user. */
    public static void install(File apk, int userId) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
        // Both paths point at the built file so that whatever reads the installed package loads
        // this APK.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        // Installed on the phone first: installPackageFromSys clones from the phone's package
        // info.
        shadowOf(pm).installPackage(info);
        ContainerApps.InstallCallback installed = new ContainerApps.InstallCallback();
        MSDocker.pluginManager().installPackageFromSys(info, userId, installed);
        assertTrue(installed.done.await(20, TimeUnit.SECONDS));
        // The install counts as done only if the last reported event ends in " true".
        assertTrue(installed.events.get(installed.events.size() - 1).endsWith(" true"));
    }

    /** Runs the main looper until the condition holds (work also runs on background threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 250 rounds of 20 ms (about 5 s plus looper work) by failing the
        // assertion.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 250);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The stub process ends: its plugin services go with the stub service, and the test thread
     * gets back its context class loader (LoadedApk.makeApplication set the container app's).
     */
    @After
    public void endPluginProcess() {
        // Ends the stub side's services; the idle below runs the destroy callbacks it queues.
        ServiceConnectionRegistry.getInstance().onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Restored, or later tests would load classes through the container app's loader.
        Thread.currentThread().setContextClassLoader(testClassLoader);
    }

    /**
     * The host installs the app and starts the stub process it reserves for it; that process
     * starts fresh (no client state, no loaded container package), gets its name, then its
     * Application is made. Returns the container app's Application.
     */
    private static Application startPluginProcess() throws Exception {
        install(buildApk(), 0);
        // The engine starts a stub service; runStubProcess takes it from the shadow's queue of
        // started services.
        MSDocker.pluginManager().startProviderProcess(PKG, PKG, 0);
        return runStubProcess();
    }

    /** The stub process the engine last started for the app comes up. */
    private static Application runStubProcess() throws Exception {
        Application host = RuntimeEnvironment.getApplication();
        Intent start;
        do {
            // Other started services are skipped; if no stub service start is queued, start
            // becomes null and the loop throws.
            start = shadowOf(host).getNextStartedService();
        } while (!start.getComponent().getClassName().startsWith(StubService.class.getName()));
        for (ServiceInfo info : host.getPackageManager().getPackageInfo(host.getPackageName(), PackageManager.GET_SERVICES).services) {
            // The process name comes from the manifest entry of the stub service actually started,
            // giving "<pkg>:Plugin<N>".
            if (info.name.equals(start.getComponent().getClassName())) ShadowApplication.setProcessName(info.processName);
        }
        // Static client state is reset, as in a freshly started process.
        for (String field : new String[]{"instance", "packageName", "processName"}) ReflectionHelpers.setStaticField(DockerClient.class, field, null);
        ReflectionHelpers.setStaticField(PluginClientHelper.class, "instance", null);
        // Dropping the cached LoadedApk makes makeApplication load the container package again.
        ReflectionHelpers.<Map<String, ?>>getField(RuntimeEnvironment.getActivityThread(), "mPackages").remove(PKG);
        DockerApplication app = new DockerApplication();
        shadowOf(app).callAttach(host.getBaseContext());
        app.onCreate();
        // Cleared after the Application is made, so setup effects don't count in the tests'
        // assertions.
        events.clear();
        received = null;
        created = null;
        return PluginContextHolder.getApplication(PKG);
    }

    /**
     * The helper provider's launch (binder__) and launch_with_no_callback (host_callback) from
     * the host, then the stub process the engine started: the host callback hears the stub
     * process itself (this app's package) before the launch callback hears the container app,
     * and the container app, the first one made there, reaches the StubInjector.
     */
    @Test
    public void stubProcessStartReportsItselfFirst() throws Exception {
        Application host = RuntimeEnvironment.getApplication();
        install(buildApk(), 0);
        // Cleared so that any injector the test relies on comes from this stub process start.
        ReflectionHelpers.setStaticField(PluginInstrumentation.class, "sInjector", null);
        List<String> heard = new ArrayList<>();
        Bundle launch = new Bundle();
        launch.putString("pkg_name", PKG);
        launch.putBinder("binder__", new ContainerApps.LaunchCallback() {
            @Override
            public void onApplicationCreate(String pkg, String process) {
                heard.add("launch " + pkg + " " + process);
            }
        });
        // The copy keeps pkg_name and binder__; host_callback is added on top.
        Bundle noCallback = new Bundle(launch);
        noCallback.putBinder("host_callback", new ContainerApps.LaunchCallback() {
            @Override
            public void onApplicationCreate(String pkg, String process) {
                heard.add("host " + pkg + " " + process);
            }
        });
        // The provider sees the caller's uid as belonging to the host package.
        shadowOf(host.getPackageManager()).setNameForUid(Binder.getCallingUid(), host.getPackageName());
        Uri helper = Uri.parse("content://" + host.getPackageName() + ".dkplugin_helper");
        host.getContentResolver().call(helper, "launch", null, launch);
        host.getContentResolver().call(helper, "launch_with_no_callback", null, noCallback);
        runStubProcess();

        // Order matters: the stub process (host package and its process name) is heard before the
        // container app (package and process both PKG).
        assertEquals(Arrays.asList("host " + host.getPackageName() + " " + Application.getProcessName(), "launch " + PKG + " " + PKG), heard);
        // The first entry under that tag must be the container app's creation for user 0.
        assertEquals("created " + PKG + ", 0", ShadowLog.getLogsForTag("PluginAppRegistrar").get(0).msg);
    }

    /** The intent ActivityManagerHook hands the system for a container service: its stub service. */
    private static ServiceController<? extends Service> stubService() throws Exception {
        IPluginService engine = MSDocker.pluginManager();
        ServiceInfo target = engine.getServiceInfo(new ComponentName(PKG, BoxService.class.getName()), 0, 0);
        ServiceInfo stub = engine.selectStubService(target, 0);
        // Extras mirror the hook's stub intent: the original component under OldIntent, the
        // target's ServiceInfo and the app's virtual uid.
        Intent intent = new Intent(target.name).setClassName(stub.packageName, stub.name)
                .putExtra("com.dralerio.droidplugin.OldIntent", new Intent().setClassName(PKG, target.name))
                .putExtra("target_info", target).putExtra("target_vuid", engine.getVirtualUid(PKG, -1, 0));
        // Only created here; callers send start commands with their own start ids.
        return Robolectric.buildService(Class.forName(stub.name).asSubclass(Service.class), intent).create();
    }

    @Test
    public void pluginProcessCreatesServiceAndDeliversToStaticReceiver() throws Exception {
        Application box = startPluginProcess();
        assertEquals(PKG, DockerClient.getPackageName());
        assertEquals(PKG, box.getPackageName());

        stubService().startCommand(0, 1);
        assertEquals(PKG, created.getPackageName());
        // The plugin service gets the same Application object the stub process made.
        assertSame(box, created.getApplication());
        assertEquals("[start 1]", events.toString());

        // Delivery is asynchronous, hence the await.
        box.sendBroadcast(new Intent(PING).putExtra("n", 7));
        await(() -> received != null);
        assertEquals(7, received.getIntExtra("n", 0));
    }

    /**
     * From bridge to plugin client: a broadcast PendingIntent of the container app (the form
     * ActivityManagerHook's getIntentSender makes) fired at the receiver bridge reaches the app's
     * static receiver in its process, extras included.
     */
    @Test
    public void receiverBridgeDeliversToStaticReceiver() throws Exception {
        Application box = startPluginProcess();
        // For the broadcast type the wrapped intent must address the receiver bridge.
        Intent sender = DockerIntents.wrapForLaunch(box, ActivityManager.INTENT_SENDER_BROADCAST, new Intent(PING).putExtra("n", 7), PKG);
        assertEquals(PendingIntentReceiverBridge.class.getName(), sender.getComponent().getClassName());

        // The bridge runs in the host's context, not the container app's.
        new PendingIntentReceiverBridge().onReceive(RuntimeEnvironment.getApplication(), sender);
        await(() -> received != null);
        assertEquals(PING, received.getAction());
        assertEquals(7, received.getIntExtra("n", 0));
    }

    /**
     * A service PendingIntent of the container app fired at the service bridge: the bridge starts
     * the plugin service's stub, and the plugin service gets the original intent's extras.
     */
    @Test
    public void serviceBridgeStartsPluginService() throws Exception {
        Application box = startPluginProcess();
        Intent sender = DockerIntents.wrapForLaunch(box, ActivityManager.INTENT_SENDER_SERVICE,
                new Intent().setClassName(PKG, BoxService.class.getName()).putExtra("n", 7), PKG);
        Robolectric.buildService(PendingIntentServiceBridge.class, sender).create().startCommand(0, 1);
        // The service bridge's only visible effect is starting the stub service; that start is run
        // by hand next.
        Intent stubIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(Class.forName(stubIntent.getComponent().getClassName()).asSubclass(Service.class), stubIntent)
                .create().startCommand(0, 1);
        assertEquals("[start 1]", events.toString());
        assertEquals(7, started.getIntExtra("n", 0));
    }

    /**
     * A container activity fired its activity PendingIntent for a result (the calling info
     * StartActivityIntentSenderHook packs): the bridge sends it back to that activity's process,
     * where the activity starts the original, filled in, for its request code.
     */
    @Test
    public void activityBridgeStartsForResultInCallerActivity() throws Exception {
        startPluginProcess();
        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        Intent original = new Intent().setClassName(PKG, PKG + ".Main").putExtra("n", 7);
        Bundle calling = new Bundle();
        calling.putInt(CALLING + "requestcode", 5);
        // The caller's token, this process's pid, request code 5 and a fill-in intent go under the
        // CALLING prefix, as the hook packs them.
        calling.putParcelable(CALLING + "activity.token", new ParcelBinder(caller.getActivityToken()));
        calling.putInt(CALLING + "pid", android.os.Process.myPid());
        calling.putParcelable(CALLING + "fillinintent", new Intent().putExtra("m", 8));
        Intent bridge = new Intent().setClassName(RuntimeEnvironment.getApplication(), PendingIntentActivityBridge.class.getName())
                .putExtra("com.dralerio.droidplugin.OldIntent", original).putExtra("USER_ID", 0)
                .putExtra("com.dopen.bridge.pending.get.type", 2).putExtra(CALLING + "info", calling);
        Robolectric.buildActivity(PendingIntentActivityBridge.class, bridge).create();

        ShadowActivity.IntentForResult forResult = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(5, forResult.requestCode);
        assertEquals(original.getComponent(), forResult.intent.getComponent());
        // n comes from the original intent, m from the fill-in: both must survive.
        assertEquals(7, forResult.intent.getIntExtra("n", 0));
        assertEquals(8, forResult.intent.getIntExtra("m", 0));
    }

    /**
     * A launcher shortcut the container app asks for (the INSTALL_SHORTCUT broadcast the hooks
     * rewrite), tapped: the trampoline starts the shortcut's target activity in the container.
     */
    @Test
    public void shortcutStartsItsTarget() throws Exception {
        startPluginProcess();
        Intent target = new Intent(PKG + ".OPEN").setClassName(PKG, PKG + ".Main");
        Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT").putExtra(Intent.EXTRA_SHORTCUT_NAME, "Box")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)).putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        // The rewritten shortcut intent is what a tap would launch.
        Intent shortcut = PluginClientHelper.getInstance().handleShortcutIntent(install).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        Robolectric.buildActivity(PendingIntentActivityBridge.class, shortcut).create();

        Intent[] stub = new Intent[1];
        // The start may come later, so await; the array carries the value out of the lambda.
        await(() -> (stub[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // What starts is a stub activity carrying the target under OldIntent.
        Intent started = stub[0].getParcelableExtra("com.dralerio.droidplugin.OldIntent");
        assertEquals(target.getComponent(), started.getComponent());
    }

    /**
     * What the host asks of a running plugin service (the stopService and bindService hooks go
     * through the engine to this process): it is stopped only by its last start id, outlives
     * stopService while a connection is reported, and the stub service stops with the last
     * plugin service; the host lists it in the stub process's services while it runs.
     */
    @Test
    public void pluginServiceStopRules() throws Exception {
        startPluginProcess();
        ServiceController<? extends Service> stub = stubService();
        // Start ids 1 and 2; only the last one, 2, may stop the service.
        stub.startCommand(0, 1).startCommand(0, 2);
        IPluginService engine = MSDocker.pluginManager();
        ServiceInfo box = engine.getServiceInfo(new ComponentName(PKG, BoxService.class.getName()), 0, 0);
        Intent intent = new Intent().setClassName(PKG, box.name);
        assertEquals("[" + intent.getComponent() + "]", Arrays.toString(engine.getServicesInProcess(Application.getProcessName(), 0)));
        // Id 1 is not the last start id, so the stop is refused.
        assertFalse(engine.stopService(intent, box, 1, 0));
        Binder connection = new Binder();
        engine.onServiceBind(box, connection, new ComponentName(PKG, box.name), 0);
        // Start id -1 is accepted, yet no destroy follows while a connection is reported.
        assertTrue(engine.stopService(intent, box, -1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start 1, start 2]", events.toString());

        engine.onServiceUnbind(box, connection, 0);
        // With the connection gone, the last start id stops it.
        assertTrue(engine.stopService(intent, box, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start 1, start 2, destroy]", events.toString());
        // The stub service stops itself with its last plugin service.
        assertTrue(shadowOf(stub.get()).isStoppedBySelf());
        // Null, not an empty array, once no plugin service runs there.
        assertNull(engine.getServicesInProcess(Application.getProcessName(), 0));
        // A stop for a service already gone is refused.
        assertFalse(engine.stopService(intent, box, -1, 0));
    }
}

