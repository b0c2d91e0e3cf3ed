/*
 * Drives PluginProcessManager through its IPluginService interface, as MSDocker.pluginManager()
 * returns it, with a PluginManagerTest APK installed for user 0 before each test. The tests act
 * out the stub process themselves. attach reads the ProcessStubInfo the manager chose, sets the
 * calling pid and registers a fake client binder. That binder's proxy records every call the
 * manager makes, and the test can fire its death recipient. With this setup the tests follow
 * process start and death, stub selection under the kill quota, activity-stack flags and broadcast
 * delivery, reading what Robolectric recorded as started or sent.
 */
package lanrovex;

import static com.dralerio.droidplugin.pm.PluginManagerTest.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.dralerio.droidplugin.client.IPluginClient;
import com.dralerio.droidplugin.pm.PluginManagerTest;
import com.dralerio.droidplugin.pm.ProcessStubInfo;
import com.qihoo.magic.plugin.ContainerApps;
import com.qihoo.msdocker.MSDocker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginProcessManagerTest {
    /**
     * Package prefix of the stub components the manager hands out; tests append class names such
     * as StubService$P1.
     */
    private static final String STUBS = "com.dralerio.droidplugin.stub.";
    private Application app;
    private IPluginService pm;
    private String host;

    /**
     * Records cold launches and application creates in order, as strings such as "cold true" or
     * "app pkg process". Because onApplicationCreate is overridden, the inherited created field
     * stays null.
     */
    static class Callback extends ContainerApps.LaunchCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onColdLaunch(boolean cold, Intent intent, String pkg, String process, boolean alive) {
            events.add("cold " + cold);
        }

        @Override
        public void onApplicationCreate(String pkg, String process) {
            events.add("app " + pkg + " " + process);
        }
    }

    /**
     * A plugin process's client binder: records what the host asks of it, keeps its death
     * recipient.
     */
    static class Client extends Binder {
        final List<String> calls = new ArrayList<>();
        /**
         * Set by linkToDeath; calling its binderDied acts out the plugin process dying.
         */
        DeathRecipient death;

        Client() {
            // attachInterface makes queryLocalInterface return the proxy for the IPluginClient
            // descriptor, so the manager gets the proxy directly instead of a remote stub.
            attachInterface((IPluginClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IPluginClient.class},
                    (proxy, method, args) -> {
                        // asBinder returns this Binder, so anything the manager does on the
                        // client's binder, such as linkToDeath, reaches this object.
                        if (method.getName().equals("asBinder")) {
                            return this;
                        }
                        // Records the method name plus its arguments, such as
                        // "notifyClearActivity[token]", or only "forceKill" when there are no
                        // arguments.
                        calls.add(method.getName() + (args != null ? Arrays.asList(args) : ""));
                        // Primitive return types need a non-null default, because returning null
                        // from a proxy for int or boolean throws. Int gets 0, boolean gets false,
                        // and everything else gets null.
                        return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                    }), "com.dralerio.droidplugin.client.IPluginClient");
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            // Keeps only the latest recipient; the flags are ignored.
            death = recipient;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = app.getPackageName();
        pm = MSDocker.pluginManager();
        // Every test starts with version 1 of this package installed for user 0.
        List<String> events = ContainerApps.install(pm, PluginManagerTest.apk(PKG, 1), 0, 0);
        assertEquals("finished " + PKG + " true", events.get(events.size() - 1));
        // Clears the services the install started, so each test sees only the ones it causes.
        shadowOf(app).clearStartedServices();
    }

    /**
     * What the stub process calls on the host once it starts (PluginApplication.bindStubProcess),
     * from its own pid.
     */
    private Client attach(String stubProcess, int pid) {
        ProcessStubInfo stub = pm.getProcessStubInfo(stubProcess);
        // Later calls such as onServiceCreated name this process by the pid set here, so each fake
        // process gets its own pid.
        ShadowBinder.setCallingPid(pid);
        Client client = new Client();
        // Registers with the stub's own target process, package and user, matching the slot the
        // manager chose.
        pm.registerProcess(stubProcess, stub.targetProcessName, stub.packageName, client, 1, stub.userId);
        assertTrue(pm.registerApplicationCallback(0, stub, client, 0));
        return client;
    }

    private static Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
    }

    private ActivityInfo activity(String name) {
        return pm.resolveActivityInfo(-1, new Intent().setClassName(PKG, PKG + name), 0, 0);
    }

    @Test
    public void runsAnAppThroughTheFacade() {
        Intent launch = launchIntent();
        Callback callback = new Callback();
        pm.iniProcessAndApplication(PKG, launch, callback, 0);
        // Starting the app's process means starting the first stub service in the app's package,
        // P1 for the :Plugin1 process.
        assertEquals(new ComponentName(host, STUBS + "StubService$P1"), shadowOf(app).getNextStartedService().getComponent());
        ProcessStubInfo stub = pm.getProcessStubInfo(host + ":Plugin1");
        assertEquals(PKG, stub.packageName);
        assertEquals(PKG, stub.targetProcessName);
        Client client = attach(host + ":Plugin1", 5001);
        // Registering the process is not enough: the app counts as alive only after
        // onApplicationCreate.
        assertFalse(pm.isAppAlive(launch, 0));
        pm.onApplicationCreate(PKG, PKG, 0);
        assertEquals(Collections.singletonList("app " + PKG + " " + PKG), callback.events);
        assertTrue(pm.isAppAlive(launch, 0));
        // A running app is not started again: the caller hears at once.
        pm.iniProcessAndApplication(PKG, launch, callback, 0);
        assertNull(shadowOf(app).getNextStartedService());
        // One more event arrives for the second launch without any new service start, making two.
        assertEquals(2, callback.events.size());

        ((PluginProcessManager) pm).onServiceCreated(5001, 0, PKG, PKG + ".Sync", null, 0);
        // The service created from pid 5001 is listed under the process that pid registered as.
        assertEquals(new ComponentName(PKG, PKG + ".Sync"), pm.getServicesInProcess(host + ":Plugin1", 0)[0]);

        pm.removeActivityCallback(callback, 0);
        pm.onApplicationCreate(PKG, PKG, 0);
        // After removal, a further create reaches no callback, so the count stays at two.
        assertEquals(2, callback.events.size());
        // Firing the death recipient clears every record of the process: its services, liveness,
        // stub slot and running list.
        client.death.binderDied();
        assertNull(pm.getServicesInProcess(host + ":Plugin1", 0));
        assertFalse(pm.isAppAlive(launch, 0));
        assertNull(pm.getProcessStubInfo(host + ":Plugin1"));
        assertTrue(pm.getRunningAppProcesses(PKG, 0).isEmpty());
    }

    /**
     * A service whose process is named after its package, which is enough for stub selection to
     * assign a process.
     */
    private static ServiceInfo service(String pkg) {
        ServiceInfo info = new ServiceInfo();
        info.packageName = pkg;
        info.processName = pkg;
        info.name = pkg + ".Service";
        return info;
    }

    /**
     * Selects a stub process for the package's service and attaches a fake client to it with the
     * given pid.
     */
    private Client run(String pkg, int userId, int pid) {
        return attach(pm.selectStubService(service(pkg), userId).processName, pid);
    }

    /**
     * While fewer than six processes were killed in the last two minutes, each stub selection
     * first kills the other users' processes (not Google's), then this user's that do not run
     * the package.
     */
    @Test
    public void stubSelectionUnderTheKillQuota() {
        // kills is a static list in KillQuotaTracker that lasts across tests in the runtime, so it
        // is emptied to start counting at zero.
        ReflectionHelpers.<List<?>>getStaticField(KillQuotaTracker.class, "kills").clear(); // a new host process
        Client a = run("com.example.a", 0, 5001);
        Client gms = run("com.google.android.gms", 1, 5002);
        // The selection for user 1 force-killed a, which runs user 0's app.
        assertEquals(Collections.singletonList("forceKill"), a.calls);
        // The killed process dies and frees its slot, so b then gets :Plugin1.
        a.death.binderDied();
        Client b = run("com.example.b", 0, 5003);
        assertEquals("com.example.b", pm.getProcessStubInfo(host + ":Plugin1").packageName);
        // The user-0 selection for b spared gms even though it runs for user 1.
        assertTrue(gms.calls.isEmpty());
        // Five recorded kills plus a's kill make six within two minutes, which reaches the quota.
        for (int i = 0; i < 5; i++) {
            KillQuotaTracker.recordKill("x");
        }
        Client c = run("com.example.c", 0, 5004);
        // At the quota, c's selection kills nothing, so b keeps running.
        assertTrue(b.calls.isEmpty());

        // After 121 seconds the six earlier kills fall outside the 120-second window, so kills are
        // allowed again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        // This selection kills b and c, both user 0 running other packages, but still returns null
        // while those processes have not yet died.
        assertNull(pm.selectStubService(service("com.example.d"), 0));
        assertEquals(Collections.singletonList("forceKill"), b.calls);
        assertEquals(Collections.singletonList("forceKill"), c.calls);
        assertTrue(gms.calls.isEmpty());
        // Only b's and c's kills fall within the last 120 seconds.
        assertEquals(2, KillQuotaTracker.getKillCount(120));
        b.death.binderDied();
        // With b dead, d gets the freed :Plugin1 slot.
        assertEquals(host + ":Plugin1", pm.selectStubService(service("com.example.d"), 0).processName);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        // After another 121 seconds, b's and c's kills age out as well, leaving zero.
        assertEquals(0, KillQuotaTracker.getKillCount(120));
    }

    @Test
    public void launchFlagsFromTheActivityStack() {
        Callback callback = new Callback();
        // Returns 0 and reports a cold launch at once; the stub activity start shows up only after
        // the main looper runs.
        assertEquals(0, pm.startMainActivityByService(launchIntent(), null, -1, null, callback, 0));
        assertEquals(Collections.singletonList("cold true"), callback.events);
        shadowOf(Looper.getMainLooper()).idle();
        Intent stubIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(STUBS + "StubActivity$Standard1", stubIntent.getComponent().getClassName());
        // The stub starts with exactly NEW_TASK and CLEAR_TASK; the real target travels in the
        // target_info extra.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, stubIntent.getFlags());
        ActivityInfo main = stubIntent.getParcelableExtra("target_info");
        assertEquals(PKG + ".Main", main.name);

        Client client = attach(host + ":Plugin1", 5001);
        ActivityInfo stub = new ActivityInfo();
        stub.packageName = host;
        stub.name = stubIntent.getComponent().getClassName();
        IBinder mainToken = new Binder();
        // Records Main in task 7 under mainToken; the task list at the end uses the same task id.
        pm.onActivityCreated(main, stub, mainToken, 7, 0);
        // Started for a result: no flag passed on; the started activity's caller is Main.
        ActivityInfo top = activity(".Top");
        Intent toTop = new Intent().setClassName(PKG, PKG + ".Top");
        // The returned info's launchMode field carries the flag to apply; here it is 0.
        assertEquals(0, pm.selectStubActivity(top, toTop, mainToken, 5, 0).launchMode);
        IBinder topToken = new Binder();
        pm.onActivityCreated(top, stub, topToken, 7, 0);
        assertEquals(new ComponentName(PKG, PKG + ".Main"), pm.getCallingActivity(topToken, 0));
        // singleTop on top of its task is reused.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, pm.selectStubActivity(top, toTop, topToken, -1, 0).launchMode);
        // CLEAR_TOP|SINGLE_TOP to Main: the activity above it is finished, Main reused.
        Intent toMain = new Intent().setClassName(PKG, PKG + ".Main").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Asked from Top's token, the manager tells the client to finish Top and returns
        // SINGLE_TOP so that Main is reused.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, pm.selectStubActivity(main, toMain, topToken, -1, 0).launchMode);
        assertEquals(Collections.singletonList("notifyClearActivity[" + topToken + "]"), client.calls);
        // Window traits of the app's own theme pick the stub.
        ActivityInfo floating = activity(".Float");
        assertEquals(STUBS + "StubActivity$TranslucentLandscape1",
                pm.selectStubActivity(floating, new Intent().setClassName(PKG, PKG + ".Float"), topToken, -1, 0).name);

        // Float runs in a process that registered no client: CLEAR_TOP to Main passes over it and
        // finishes Top and Main.
        ShadowBinder.setCallingPid(5002);
        pm.registerProcess(host + ":Plugin2", PKG + ":two", PKG, null, 1, 0);
        IBinder floatToken = new Binder();
        pm.onActivityCreated(floating, stub, floatToken, 7, 0);
        // Clears earlier calls so only this CLEAR_TOP's notifications are checked.
        client.calls.clear();
        Intent clearToMain = new Intent().setClassName(PKG, PKG + ".Main").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Without SINGLE_TOP the returned flag is 0; the finish notifications come in the order
        // Top, then Main.
        assertEquals(0, pm.selectStubActivity(main, clearToMain, floatToken, -1, 0).launchMode);
        assertEquals(Arrays.asList("notifyClearActivity[" + topToken + "]", "notifyClearActivity[" + mainToken + "]"), client.calls);
        // Once Float finishes, the task list shows Top as its top.
        pm.onActivityDestroyed(floating, stub, floatToken, 0);
        // A system task list whose top is the stub component; filterTasks replaces it with the
        // real activity the manager has at the top of task 7.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = 7;
        task.topActivity = stubIntent.getComponent();
        assertEquals(new ComponentName(PKG, PKG + ".Top"), pm.filterTasks(new ActivityToken(Collections.singletonList(task)), 0).getTasks().get(0).topActivity);
    }

    /** An app installed only for user 3: its theme's window traits are read from that user's copy. */
    @Test
    public void translucentStubForAnotherUsersApp() throws Exception {
        String other = "com.example.third";
        // Installed for user 3 only, so both resolution and selection below pass user 3.
        ContainerApps.install(pm, PluginManagerTest.apk(other, 1), 0, 3);
        Intent toFloat = new Intent().setClassName(other, other + ".Float");
        ActivityInfo floating = pm.resolveActivityInfo(-1, toFloat, 0, 3);
        // The caller token is null, so the choice rests on the resolved activity's theme alone.
        assertTrue(pm.selectStubActivity(floating, toFloat, null, -1, 3).name.startsWith(STUBS + "StubActivity$Translucent"));
    }

    @Test
    public void broadcastsReachTheAppsReceiver() {
        Intent ping = new Intent(PKG + ".PING");
        // With the app not running, the call still counts one matching receiver and starts the
        // app's process in stub P1.
        assertEquals(1, pm.broadcastIntent(-2, ping, null, null, null, 0));
        assertEquals(new ComponentName(host, STUBS + "StubService$P1"), shadowOf(app).getNextStartedService().getComponent());
        // Clears what was sent so far, so the check below covers only what follows the create.
        shadowOf(app).clearBroadcastIntents();
        attach(host + ":Plugin1", 5001);
        pm.onApplicationCreate(PKG, PKG, 0);
        // The wrapped broadcast the app's process registers its manifest receiver for.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        // The action is a key built from the package, the receiver class and user 0; the original
        // intent travels inside and is recovered by unwrapIntent.
        assertEquals(DockerIntents.buildDockerKey(PKG, PKG + ".Rcv", 0), sent.get(0).getAction());
        Intent delivered = DockerIntents.unwrapIntent(sent.get(0));
        assertEquals(PKG + ".PING", delivered.getAction());
        assertEquals(new ComponentName(PKG, PKG + ".Rcv"), delivered.getComponent());
        // Now running: sent at once; an action no receiver has reaches none.
        assertEquals(1, pm.broadcastIntent(-2, ping, null, null, null, 0));
        // The return is the number of matched receivers; an action no receiver declares gives 0
        // and sends nothing, so the total stays at two.
        assertEquals(0, pm.broadcastIntent(-2, new Intent(PKG + ".OTHER"), null, null, null, 0));
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }
}
