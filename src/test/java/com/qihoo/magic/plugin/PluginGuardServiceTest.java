/*
 * Runs the guard service that the application start asked for and checks two effects: its
 * notification channel exists, and a boot-completed broadcast reaches a container app that was not
 * running. The test installs the app first and starts the service from the recorded intent. It
 * then plays the app's process by reporting onApplicationCreate, after which the wrapped broadcast
 * that was sent is unwrapped and checked.
 */
package com.qihoo.magic.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.dralerio.droidplugin.stub.StubService;
import com.qihoo.msdocker.MSDocker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanrovex.DockerIntents;

/** The guard service the app's start asks for, waking magic-meta.json's plugin_pkg in the container. */
@RunWith(RobolectricTestRunner.class)
public class PluginGuardServiceTest {

    @Test
    public void startedServiceMakesItsChannelAndBootsTheContainerApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // get removes this intent from the queue, so the later get returns the service that the
        // guard's work started.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PluginGuardService.class.getName(), start.getComponent().getClassName());
        ContainerApps.install("com.example.plugin", 0);

        // Creates the service and delivers one start command with no flags and start id 1.
        Robolectric.buildService(PluginGuardService.class, start).create().startCommand(0, 1);

        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("notification_thanos_new"));
        // The app is not running: the engine starts its process and holds the broadcast for it.
        Intent process = shadowOf(app).getNextStartedService();
        assertTrue(process.getComponent().getClassName().startsWith(StubService.class.getName()));
        MSDocker.pluginManager().onApplicationCreate("com.example.plugin", "com.example.plugin", 0);
        // The last broadcast sent is the one released after the reported create.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        Intent boot = DockerIntents.unwrapIntent(sent);
        assertEquals(Intent.ACTION_BOOT_COMPLETED, boot.getAction());
        assertEquals("com.example.plugin", boot.getPackage());
    }
}
