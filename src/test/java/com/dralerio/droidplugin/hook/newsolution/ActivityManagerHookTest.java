/*
 * Checks the activity-manager hooks of a plugin process against a container app that the host
 * installed. `setUp` installs an APK with two activities, a service, a receiver and a declared
 * permission. It attaches this process to the app and fetches the installed `ActivityManager` and
 * `ActivityTaskManager` proxies plus the activity client controller. Each test builds an argument
 * array in one interface method's layout and invokes the handler through `call`, then reads back
 * the slots the hook rewrote. Activities and services become stub intents carrying the original,
 * broadcasts become DockerIntents call info, and pending intents become bridge intents. Calling
 * packages become the host's package, and outside apps pass through unchanged.
 */
package com.dralerio.droidplugin.hook.newsolution;

import static org.junit.Assert.*;

import android.app.ActivityClient;
import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.Application;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.service.voice.IVoiceInteractionSession;
import android.util.Singleton;

import com.android.internal.app.IVoiceInteractor;
import com.dopen.bridge.PendingIntentActivityBridge;
import com.dopen.bridge.PendingIntentReceiverBridge;
import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.client.DockerClient;
import com.qihoo.magic.plugin.ContainerApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import lanrovex.DockerIntents;
import lanrovex.IPluginService;

/** The activity-manager hooks as a plugin process installs them, over a container app the host installed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PluginProcessApp.class)
public class ActivityManagerHookTest {
    static final String PKG = "com.example.amclone";
    /**
     * Extra key under which the hooks keep the original intent inside a stub or bridge intent.
     */
    static final String OLD = "com.dralerio.droidplugin.OldIntent";

    Context app;
    IPluginService engine;
    /**
     * Set in `setUp`. `am` and `atm` are the hooked singletons, and `client` is the activity
     * client controller.
     */
    Object am, atm, client;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the host's part: its engine installs the app and binds this process to it
        PluginProcessApp.startHostEngine(app);
        // Available once `startHostEngine` has run. It installs the app, answers virtual uids and
        // records activities and senders.
        engine = PluginApplication.getPluginService();
        ContainerApps.InstallCallback installed = new ContainerApps.InstallCallback();
        engine.installPackage(apk().getPath(), 0, installed, 0);
        assertTrue(installed.done.await(20, TimeUnit.SECONDS));
        // User 0 with the host's virtual uid. Every test's container checks depend on this attach.
        DockerClient.getInstance().attach(PKG, PKG, 0, engine.getVirtualUid(PKG, -1, 0));
        am = installed(ActivityManager.class, "IActivityManagerSingleton");
        atm = installed(ActivityTaskManager.class, "IActivityTaskManagerSingleton");
        // The getter is not public, so it is opened by reflection. The controller answers
        // `getCallingPackage` and `getCallingActivity`.
        Method controller = ActivityClient.class.getDeclaredMethod("getActivityClientController");
        controller.setAccessible(true);
        client = controller.invoke(null);
    }

    static File apk() throws Exception {
        return ContainerApps.apk(PKG, "", "<permission android:name=\"" + PKG + ".OWN\"/><application>"
                + "<activity android:name=\".Main\"/><activity android:name=\".Second\"/><service android:name=\".Svc\"/>"
                + "<receiver android:name=\".Rcv\"><intent-filter><action android:name=\"" + PKG + ".PING\"/></intent-filter></receiver>"
                + "</application>");
    }

    /**
     * Fails with, for example, "ActivityManager not hooked" unless the singleton now holds a proxy
     * whose handler is a `BinderHook`.
     */
    static Object installed(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        Object service = ((Singleton<?>) f.get(null)).get();
        assertTrue(owner.getSimpleName() + " not hooked", Proxy.isProxyClass(service.getClass())
                && Proxy.getInvocationHandler(service) instanceof BinderHook);
        return service;
    }

    /** A call through the installed proxy's handler, with an argument array the test can read back. */
    static Object call(Object proxy, String name, Object... args) throws Throwable {
        // Takes the first method across the proxy's interfaces with the given name and argument
        // count. Same-count overloads therefore resolve to whichever is found first.
        for (Class<?> c : proxy.getClass().getInterfaces()) {
            for (Method m : c.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return Proxy.getInvocationHandler(proxy).invoke(proxy, m, args);
                }
            }
        }
        // Reached only when no interface declares a method with that name and argument count.
        throw new NoSuchMethodException(name);
    }

    /**
     * Intent at index 3, `resultTo` at 5 and request code at 7. A test can pass a token and code
     * to start for a result.
     */
    static Object[] startArgs(Intent intent, IBinder resultTo, int requestCode) {
        // IActivityTaskManager.startActivity(caller, callingPackage, featureId, intent, type, resultTo, resultWho, requestCode, flags, profiler, options)
        return new Object[]{null, PKG, null, intent, null, resultTo, null, requestCode, 0, null, null};
    }

    @Test
    public void startActivityOfContainerAppGoesToStub() throws Throwable {
        Intent main = new Intent().setClassName(PKG, PKG + ".Main");
        Object[] args = startArgs(main, null, -1);
        call(atm, "startActivity", args);
        Intent stub = (Intent) args[3];
        // The stub is a `StubActivity` in the host's package. It carries the original intent, the
        // target's `ActivityInfo` and the virtual uid as extras.
        assertEquals(app.getPackageName(), stub.getComponent().getPackageName());
        assertTrue(stub.getComponent().getClassName().startsWith("com.dralerio.droidplugin.stub.StubActivity"));
        assertEquals(main.getComponent(), ((Intent) stub.getParcelableExtra(OLD)).getComponent());
        assertEquals(PKG + ".Main", ((ActivityInfo) stub.getParcelableExtra("target_info")).name);
        assertEquals(engine.getVirtualUid(PKG, -1, 0), stub.getIntExtra("target_vuid", 0));
        // The calling package at index 1 is replaced by the host's package name.
        assertEquals(app.getPackageName(), args[1]);

        // IActivityManager.startActivity(caller, callingPackage, intent, ...): same rewrite; an outside app passes through
        Object[] amArgs = {null, PKG, new Intent(main), null, null, null, -1, 0, null, null};
        call(am, "startActivity", amArgs);
        // In `IActivityManager`'s layout the intent is at index 2. It is rewritten the same way,
        // keeping `Main` as the original's class.
        assertEquals(PKG + ".Main", ((Intent) ((Intent) amArgs[2]).getParcelableExtra(OLD)).getComponent().getClassName());
        Intent outside = new Intent().setClassName("com.example.outside", "com.example.outside.Home");
        args = startArgs(outside, null, -1);
        call(atm, "startActivity", args);
        // The handler leaves an outside app's intent as the same object, with its component
        // unchanged and no `OLD` extra.
        assertSame(outside, args[3]);
        assertEquals(new ComponentName("com.example.outside", "com.example.outside.Home"), outside.getComponent());
        assertFalse(outside.hasExtra(OLD));
    }

    /** API 35's IActivityTaskManager: each start's own argument layout, not startActivity's. */
    @Test
    public void voiceAndNextMatchingStartsOfContainerAppGoToStub() throws Throwable {
        Intent main = new Intent().setClassName(PKG, PKG + ".Main");
        // startVoiceActivity(callingPackage, featureId, pid, uid, intent, type, session, interactor, flags, profiler, options, userId)
        Object[] args = {PKG, null, 0, 0, main, null, new IVoiceInteractionSession.Default(), new IVoiceInteractor.Default(), 0, null, null, 0};
        // In `startVoiceActivity`'s layout the intent is at index 4 and the calling package at
        // index 0. The package is replaced, and the feature id at index 1 stays null.
        call(atm, "startVoiceActivity", args);
        assertEquals(main.getComponent(), ((Intent) ((Intent) args[4]).getParcelableExtra(OLD)).getComponent());
        assertEquals(app.getPackageName(), args[0]);
        assertNull(args[1]);

        // startNextMatchingActivity(callingActivity, intent, options)
        args = new Object[]{new Binder(), new Intent(main), null};
        // Here the intent is at index 1, after the calling activity's token.
        call(atm, "startNextMatchingActivity", args);
        assertEquals(main.getComponent(), ((Intent) ((Intent) args[1]).getParcelableExtra(OLD)).getComponent());
        // a home request goes to the device's launcher: the real call does not go ahead
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // The handler answers the call itself with `true`.
        assertEquals(true, call(atm, "startNextMatchingActivity", new Binder(), home, null));
    }

    @Test
    public void callingPackageAnsweredFromContainer() throws Throwable {
        // Main (token a) starts Second for a result; both report their creation as the instrumentation does
        IBinder a = new Binder(), b = new Binder();
        // `Main`'s `ActivityInfo` is reported twice, as target and as the creating activity, and
        // the engine records token `a` for it.
        ActivityInfo mainInfo = engine.resolveActivityInfo(-1, new Intent().setClassName(PKG, PKG + ".Main"), 0, 0);
        engine.onActivityCreated(mainInfo, mainInfo, a, 1, 0);
        // `resultTo` `a` with request code 7 makes `Main` the caller of `Second`.
        Object[] args = startArgs(new Intent().setClassName(PKG, PKG + ".Second"), a, 7);
        call(atm, "startActivity", args);
        Intent stub = (Intent) args[3];
        // Registers `Second` under token `b`, using the target info the stub carries, with
        // `Main`'s info beside it.
        engine.onActivityCreated((ActivityInfo) stub.getParcelableExtra("target_info"), mainInfo, b, 1, 0);
        // For token `b`, the controller answers with the container caller, `PKG` and `Main`, taken
        // from the engine's records.
        assertEquals(PKG, call(client, "getCallingPackage", b));
        assertEquals(new ComponentName(PKG, PKG + ".Main"), call(client, "getCallingActivity", b));
    }

    @Test
    public void checkPermissionOfDeclaredPermission() throws Throwable {
        // 0 and -1 are `PackageManager.PERMISSION_GRANTED` and `PERMISSION_DENIED`. The app's own
        // declared permission is granted.
        assertEquals(0, call(am, "checkPermission", PKG + ".OWN", 1, 1));
        // the app does not request it: refused, whatever the system says
        assertEquals(-1, call(am, "checkPermission", "android.permission.INTERACT_ACROSS_USERS", 1, 1));
        // API 35: Context.checkPermission asks checkPermissionForDevice(permission, pid, uid, deviceId)
        assertEquals(0, call(am, "checkPermissionForDevice", PKG + ".OWN", 1, 1, 0));
        // The per-device variant gives the same answers for the same two permissions.
        assertEquals(-1, call(am, "checkPermissionForDevice", "android.permission.INTERACT_ACROSS_USERS", 1, 1, 0));
    }

    /**
     * A pending intent the container app made in this process (registered with the engine as
     * GetIntentSenderHook does): API 35's PendingIntent asks getInfoForIntentSender for its creator.
     */
    @Test
    public void pendingIntentCreatorIsTheContainerApp() throws Throwable {
        // Registers this process with the engine as the container app's process, using the client
        // binder.
        engine.registerProcess(Application.getProcessName(), PKG, PKG, DockerClient.getInstance().asBinder(), 1, 0);
        // `send` does nothing; only the sender's binder is needed, as the key the engine
        // registers.
        IIntentSender sender = new IIntentSender.Stub() {
            public void send(int code, Intent intent, String type, IBinder allow, IIntentReceiver done, String permission, Bundle options) { }
        };
        engine.registerIntentSender(sender.asBinder(), ActivityManager.INTENT_SENDER_ACTIVITY, PKG, 0);
        // The creator package is answered as `PKG` from the engine's registration.
        assertEquals(PKG, ((ActivityManager.PendingIntentInfo) call(am, "getInfoForIntentSender", sender)).getCreatorPackage());
    }

    /**
     * Intent at index 2. The remaining slots are empty, zero or false, and the user is 0.
     */
    static Object[] broadcastArgs(Intent intent) {
        // broadcastIntentWithFeature(caller, featureId, intent, type, receiver, code, data, extras, perms, excluded, excludedPkgs, appOp, options, serialized, sticky, userId)
        return new Object[]{null, null, intent, null, null, 0, null, null, null, null, null, 0, null, false, false, 0};
    }

    @Test
    public void broadcastToContainerReceiverWrapped() throws Throwable {
        Object[] args = broadcastArgs(new Intent(PKG + ".PING").setClassName(PKG, PKG + ".Rcv"));
        call(am, "broadcastIntentWithFeature", args);
        // The hook replaces the intent at index 2. Parsing it back yields the receiver's component
        // and the inner intent with its action.
        DockerIntents.CallInfo info = DockerIntents.parseCallInfo((Intent) args[2]);
        assertEquals(new ComponentName(PKG, PKG + ".Rcv"), info.component);
        assertEquals(PKG + ".PING", info.intent.getAction());

        // An implicit broadcast with only `PKG`'s action and no component is also wrapped, and the
        // action is preserved.
        args = broadcastArgs(new Intent(PKG + ".PING"));
        call(am, "broadcastIntentWithFeature", args);
        assertEquals(PKG + ".PING", DockerIntents.parseCallInfo((Intent) args[2]).intent.getAction());

        Intent outside = new Intent("com.example.outside.PING").setPackage("com.example.outside");
        args = broadcastArgs(outside);
        call(am, "broadcastIntentWithFeature", args);
        // A broadcast aimed at another package passes through as the same object.
        assertSame(outside, args[2]);
    }

    @Test
    public void bindServiceOfContainerServiceGoesToStub() throws Throwable {
        IServiceConnection connection = new IServiceConnection.Stub() {
            public void connected(ComponentName name, IBinder service, boolean dead) { }
        };
        Intent svc = new Intent().setClassName(PKG, PKG + ".Svc");
        // bindService(caller, token, intent, type, connection, flags, callingPackage, userId)
        Object[] args = {null, null, svc, null, connection, 1L, PKG, 0};
        // Intent at index 2, connection at 4 and flags at 5 as a long.
        call(am, "bindService", args);
        Intent stub = (Intent) args[2];
        assertEquals(app.getPackageName(), stub.getComponent().getPackageName());
        // The service intent becomes a `StubService` intent in the host's package. It carries the
        // original intent and the target's `ServiceInfo`.
        assertTrue(stub.getComponent().getClassName().startsWith("com.dralerio.droidplugin.stub.StubService"));
        assertEquals(svc.getComponent(), ((Intent) stub.getParcelableExtra(OLD)).getComponent());
        assertEquals(PKG + ".Svc", ((ServiceInfo) stub.getParcelableExtra("target_info")).name);
        // The connection is swapped for another object before the call goes on.
        assertNotSame(connection, args[4]);
    }

    /**
     * Package at index 1, request code 3 and the intents array at index 6, with one element.
     */
    static Object[] senderArgs(int type, Intent intent) {
        // getIntentSenderWithFeature(type, packageName, featureId, token, resultWho, requestCode, intents, types, flags, options, userId)
        return new Object[]{type, PKG, null, null, null, 3, new Intent[]{intent}, null, 0, null, 0};
    }

    @Test
    public void intentSenderWrappedIntoBridge() throws Throwable {
        Intent main = new Intent().setClassName(PKG, PKG + ".Main");
        Object[] args = senderArgs(ActivityManager.INTENT_SENDER_ACTIVITY, main);
        call(am, "getIntentSenderWithFeature", args);
        // The hook replaces the array's element, so the bridge intent is read from the same slot.
        Intent bridge = ((Intent[]) args[6])[0];
        assertEquals(new ComponentName(app, PendingIntentActivityBridge.class), bridge.getComponent());
        assertEquals(main.getComponent(), ((Intent) bridge.getParcelableExtra(OLD)).getComponent());
        // Besides the original intent, the bridge carries the container's package name as an
        // extra.
        assertEquals(PKG, bridge.getStringExtra("com.dralerio.droidplugin.target.pkgname"));
        // The package at index 1 is replaced by the host's package name.
        assertEquals(app.getPackageName(), args[1]);

        Intent ping = new Intent(PKG + ".PING");
        args = senderArgs(ActivityManager.INTENT_SENDER_BROADCAST, ping);
        call(am, "getIntentSenderWithFeature", args);
        bridge = ((Intent[]) args[6])[0];
        assertEquals(new ComponentName(app, PendingIntentReceiverBridge.class), bridge.getComponent());
        // For a broadcast sender, the bridge targets the receiver bridge, and the original intent
        // sits in an extra of the bridge's selector.
        assertEquals(PKG + ".PING", ((Intent) bridge.getSelector().getParcelableExtra("_docker_|_intent_")).getAction());
    }
}
