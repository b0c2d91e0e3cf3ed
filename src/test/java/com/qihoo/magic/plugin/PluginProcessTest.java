package com.qihoo.magic.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContextWrapper;

import com.dralerio.droidplugin.hook.handle.PluginInstrumentation;
import com.qihoo.magic.plugin.floatingwin.FloatingWindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * DockerApplication started in a plugin process. This build is the double-docker host's
 * helper, so the floating window and the app lock are off: a container activity's resume reads
 * no flags; what runs is PluginAppRegistrar on the container app's create.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginProcessTest {

    /** A container app's activity: its context is the app's package. */
    public static class ContainerActivity extends Activity {
        @Override
        public String getPackageName() {
            return "com.example.plugin";
        }
    }

    @Test
    public void pluginProcessStart() {
        Application host = RuntimeEnvironment.getApplication();
        shadowOf(host).clearStartedServices();
        // The system names the stub process before it makes the Application there.
        ShadowApplication.setProcessName("com.quxing.fenshen32:Plugin1");
        DockerApplication app = new DockerApplication();
        shadowOf(app).callAttach(host.getBaseContext());
        app.onCreate();
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        assertTrue(instrumentation instanceof PluginInstrumentation);
        assertNull(shadowOf(host).peekNextStartedService());

        // The container app's Application, made on its own package's context, is created.
        Application container = new Application();
        shadowOf(container).callAttach(new ContextWrapper(host.getBaseContext()) {
            @Override
            public String getPackageName() {
                return "com.example.plugin";
            }
        });
        instrumentation.callApplicationOnCreate(container);
        assertEquals("created com.example.plugin, 0", ShadowLog.getLogsForTag("PluginAppRegistrar").get(0).msg);

        // A container activity resumes through the hook; this build reads no flags (no provider call).
        Activity activity = Robolectric.buildActivity(ContainerActivity.class).setup().get();
        assertSame(activity, PluginInstrumentation.getInstance().getCurrentActivity());
        assertTrue(ShadowLog.getLogsForTag("xxxxx").isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(FloatingWindowManager.getInstance().getFloatingView());
    }
}
