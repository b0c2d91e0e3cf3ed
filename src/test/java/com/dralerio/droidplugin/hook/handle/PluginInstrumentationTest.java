/*
 * Runs one container activity from start to finish. The host engine installs a generated APK, and
 * this process attaches to it. A proxy stands in for `PluginApplication`'s plugin service: it
 * records every `onActivity*` report and forwards each call to the host. The hooked task manager
 * turns the app's start intent into a stub intent. `PluginInstrumentation` turns that stub back
 * into `Target`, and a proxy around the app's injector records each lifecycle hook. The order
 * matters: install, then attach, then start the activity, then launch it, and stop the engine
 * after each test.
 */
package com.dralerio.droidplugin.hook.handle;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ActivityTaskManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Singleton;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.hook.newsolution.PluginProcessApp;
import com.dralerio.droidplugin.hook.newsolution.SmallServiceHooksTest;
import com.dralerio.droidplugin.pm.PluginManager;
import com.qihoo.magic.plugin.ContainerApps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lanrovex.IPluginService;
import lanrovex.PluginProcessManager;

/**
 * The instrumentation a plugin process installs: a stub activity launch makes the container app's
 * activity, whose lifecycle reaches the app's StubInjector and is reported to the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmallServiceHooksTest.PluginProcessApp.class)
public class PluginInstrumentationTest {
    /**
     * Package the APK declares. It is also the calling package in the start arguments and the key
     * for the virtual uid and for the activity callback.
     */
    static final String PKG = "com.example.instrbox";

    /** The container app's activity (its APK has no code: the test's classes serve it). */
    public static class Target extends Activity {
    }

    /**
     * The manifest names `Target` by its full class name, so `newActivity` can load it from the
     * test's own class loader.
     */
    static File apk() throws Exception {
        return ContainerApps.apk(PKG, "", "<application><activity android:name=\"" + Target.class.getName() + "\"/></application>");
    }

    /** The process ends: later tests don't find this engine. */
    @After
    public void stopHostEngine() {
        // Without this, the static engine and plugin service would outlive the test and be seen by
        // the next test in this process.
        PluginProcessApp.stopHostEngine();
    }

    @Test
    public void stubLaunchRunsContainerActivityThroughInjector() throws Throwable {
        // the host's part: its engine (reached through the main provider), which installs the app and hears its activities
        PluginProcessManager host = new PluginProcessManager(RuntimeEnvironment.getApplication());
        host.init(PluginManager.getInstance(), false);
        List<String> reports = new ArrayList<>();
        // Every plugin-side service call now goes through this proxy. An `onActivityCreated` call
        // with `Target`'s info and the stub's info is logged as "onActivityCreated <Target> on
        // <stub class>". The " on" part appears only when the second argument is an
        // `ActivityInfo`.
        ReflectionHelpers.setStaticField(PluginApplication.class, "pluginService", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{IPluginService.class}, (p, m, args) -> {
                    if (m.getName().startsWith("onActivity")) {
                        reports.add(m.getName() + " " + ((ActivityInfo) args[0]).name
                                + (args[1] instanceof ActivityInfo ? " on " + ((ActivityInfo) args[1]).name : ""));
                    }
                    // Forwarding keeps the host's own handling, so the callback registered below
                    // still fires for launch and first frame.
                    return m.invoke(host, args);
                }));
        ContainerApps.InstallCallback installed = new ContainerApps.InstallCallback();
        host.installPackage(apk().getPath(), 0, installed, 0);
        // The callback counts down once the install finishes. If 20 seconds pass first, `await`
        // returns false and the assertion fails.
        assertTrue(installed.done.await(20, TimeUnit.SECONDS));
        // Binds this process to `PKG`, user 0, with the host's virtual uid. The start hook below
        // needs this to treat `PKG` as the container app.
        DockerClient.getInstance().attach(PKG, PKG, 0, host.getVirtualUid(PKG, -1, 0));
        List<String> heard = new ArrayList<>();
        host.addActivityCallback(PKG, new ContainerApps.LaunchCallback() {
            public void onLaunchActivity() {
                heard.add("launch");
            }

            // Returns the result of `add`, which is always true for an `ArrayList`.
            public boolean onActivityFirstFrame(ActivityInfo info) {
                return heard.add("first frame " + info.name);
            }
        }, 0);

        // the app starts its activity: the installed hook hands the system a stub intent
        Object atm = ReflectionHelpers.<Singleton<?>>getStaticField(ActivityTaskManager.class, "IActivityTaskManagerSingleton").get();
        // The action "go" is there to check that the intent's action survives the stub round trip.
        Intent original = new Intent("go").setClassName(PKG, Target.class.getName());
        // The handler replaces the intent at index 3 in place, so the stub intent is read back
        // from the same array.
        Object[] args = {null, PKG, null, original, null, null, null, -1, 0, null, null};
        // The handler is matched by name and parameter count, because `startActivity` is
        // overloaded. The 11-argument form is the one whose layout `args` follows.
        Method start = Arrays.stream(atm.getClass().getInterfaces()[0].getMethods())
                .filter(m -> m.getName().equals("startActivity") && m.getParameterCount() == 11).findFirst().get();
        Proxy.getInvocationHandler(atm).invoke(atm, start, args);
        Intent stub = (Intent) args[3];

        // the system launches the stub: the instrumentation makes the container's activity instead
        List<String> seen = new ArrayList<>();
        // The injector the app put in place. The proxy below wraps it rather than replacing it, so
        // the app's own hooks still run.
        PluginInstrumentation.StubInjector appInjector = ReflectionHelpers.getStaticField(PluginInstrumentation.class, "sInjector");
        assertNotNull("DockerApplication sets the injector in plugin mode", appInjector);
        PluginInstrumentation.setStubInjector((PluginInstrumentation.StubInjector) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{PluginInstrumentation.StubInjector.class}, (p, m, a) -> {
                    seen.add(m.getName());
                    return m.invoke(appInjector, a);
                }));
        // The system would ask for the stub's class. The instrumentation reads the target from the
        // stub intent and returns a `Target`, whose intent is the original component with action
        // "go".
        Activity activity = PluginInstrumentation.getInstance().newActivity(getClass().getClassLoader(),
                stub.getComponent().getClassName(), stub);
        assertTrue(activity instanceof Target);
        // `setup` drives the activity through create, start and resume. Each step passes through
        // the instrumentation, which calls the injector hooks in the order asserted next.
        ActivityController<Activity> controller = ActivityController.of(activity, stub).setup();
        assertEquals(new ComponentName(PKG, Target.class.getName()), activity.getIntent().getComponent());
        assertEquals("go", activity.getIntent().getAction());
        assertEquals(Arrays.asList("onPreActivityOnCreate", "onPostActivityOnCreate", "onPostActivityOnStart",
                "onPostActivityOnResume"), seen);
        assertSame(activity, PluginInstrumentation.getInstance().getCurrentActivity());
        assertEquals(Arrays.asList("launch", "first frame " + Target.class.getName()), heard);

        // Cleared so the next assertion covers only the teardown hooks.
        seen.clear();
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("onPostActivityOnPause", "onPostActivityOnStop", "onPreActivityOnDestroy",
                "onPostActivityOnDestroy"), seen);
        assertNull(PluginInstrumentation.getInstance().getCurrentActivity());
        // Only created, started and destroyed carry the stub's info as their second argument.
        // Resume and first frame report the target alone, and pause and stop send no report.
        String target = Target.class.getName(), on = " on " + stub.getComponent().getClassName();
        assertEquals(Arrays.asList("onActivityCreated " + target + on, "onActivityStarted " + target + on,
                "onActivityResume " + target, "onActivityFirstFrame " + target, "onActivityDestroyed " + target + on), reports);
    }
}
