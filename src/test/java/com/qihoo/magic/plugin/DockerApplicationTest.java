/*
 * Checks how DockerApplication sets the static MSDocker flags according to the package it runs
 * under. hostStart inspects what Robolectric's own application start already produced: started
 * services, files in the files directory, registered receivers and the current instrumentation. It
 * logs a summary and then asserts each outcome. otherPackageSetsItsFlags calls attachBaseContext
 * directly on new instances whose context reports another package. Because those flags are
 * process-wide statics, it saves them first and restores them in finally.
 */
package com.qihoo.magic.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.hook.handle.PluginInstrumentation;
import com.qihoo.msdocker.MSDocker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.Arrays;

import lanrovex.PluginProcessManager;

/** The manifest's Application (DockerApplication) started in the host process. */
@RunWith(RobolectricTestRunner.class)
public class DockerApplicationTest {

    /**
     * This build's package is the BASE32 one: install/login go to the double-docker host, the
     * package's version suffix (32) leaves multiple-device mode on, no sdcard redirection, no
     * hooks in the host process, no config files copied nor screen receiver (double-docker host),
     * the engine up and the guard service started. Run with -Drobolectric.logging=stdout to see
     * the summary.
     */
    @Test
    public void hostStart() {
        // Robolectric has already created and started the manifest's Application before the test
        // body runs, so everything below observes that start rather than triggering it.
        Application app = RuntimeEnvironment.getApplication();
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // peek leaves the intent queued; the first service started by the application start is
        // expected to be the guard service.
        Intent guard = shadowOf(app).peekNextStartedService();
        // Only files whose names start with Docker_ count as copied config files.
        String[] configs = app.getFilesDir().list((dir, name) -> name.startsWith("Docker_"));
        boolean screenReceiver = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // A receiver counts when its class is a nested class named ScreenReceiver, matched
            // through the $ separator of the binary class name.
            screenReceiver |= w.getBroadcastReceiver().getClass().getName().endsWith("$ScreenReceiver");
        }
        Log.i("HostStart", "application " + app.getClass().getName() + " in process " + Application.getProcessName());
        Log.i("HostStart", "flags: externalInstallHost=" + MSDocker.sHostPackageNamOfExternalInstallPlugin + " thirdSelect="
                + MSDocker.thirdSelectAppActivity + " shareLoginPayAcrossUser=" + MSDocker.isShareLoginPayAcrossUserEnabled
                + " share=" + MSDocker.isShareEnabled + " preloadWhenBroadcast=" + MSDocker.isPreloadWhenBroadcastEnabled
                + " multipleDevice=" + MSDocker.isMultipleDeviceEnabled + " hideAppInfo=" + MSDocker.isHideAppInfoInTaskDescription
                + " sdcardRedirection=" + MSDocker.sSdcardRedirectionDir);
        Log.i("HostStart", "engine: " + PluginApplication.getPluginService() + "; hooks: instrumentation "
                + instrumentation.getClass().getName() + " (service hooks go in plugin processes only)");
        Log.i("HostStart", "config files copied: " + Arrays.toString(configs) + "; screen receiver: " + screenReceiver);
        Log.i("HostStart", "guard service started: " + guard);

        assertTrue(app instanceof DockerApplication);
        assertEquals("com.quxing.fenshen", MSDocker.sHostPackageNamOfExternalInstallPlugin);
        assertEquals("com.quxing.fenshen.ui.third.ThirdPartyLoginOrShare", MSDocker.thirdSelectAppActivity);
        assertTrue(MSDocker.isShareLoginPayAcrossUserEnabled && MSDocker.isShareEnabled && MSDocker.isPreloadWhenBroadcastEnabled);
        assertTrue(MSDocker.isMultipleDeviceEnabled);
        assertFalse(MSDocker.isHideAppInfoInTaskDescription);
        assertNull(MSDocker.sSdcardRedirectionDir);
        assertTrue(PluginApplication.getPluginService() instanceof PluginProcessManager);
        // In the host process the activity thread keeps an ordinary Instrumentation; the hooked
        // PluginInstrumentation is expected only in plugin processes.
        assertFalse(instrumentation instanceof PluginInstrumentation);
        assertEquals(0, configs.length);
        assertFalse(screenReceiver);
        // The redirection flag file is absent as well as the static directory being null, so
        // neither form of sdcard redirection was set up.
        assertFalse(new File(app.getFilesDir(), "sdcard_redirection_root_dir_flag").exists());
        assertEquals(PluginGuardService.class.getName(), guard.getComponent().getClassName());
    }

    /**
     * Any other package: multiple-device mode goes off only with a version suffix, app info is
     * hidden in the task description, and external installs go to "com.qihoo.magic".
     */
    @Test
    public void otherPackageSetsItsFlags() {
        // Saves the statics that the loop overwrites, because they are shared process state that
        // hostStart asserts.
        boolean multipleDevice = MSDocker.isMultipleDeviceEnabled, hideAppInfo = MSDocker.isHideAppInfoInTaskDescription;
        String installHost = MSDocker.sHostPackageNamOfExternalInstallPlugin;
        try {
            // One name has a trailing digit as a version suffix and one has none; the expected
            // multiple-device value differs between them.
            for (String pkg : new String[]{"com.quxing.fenshen7", "com.quxing.fenshen"}) {
                // Resets before each attach so the asserted values come from this attach and not
                // from the previous iteration.
                MSDocker.isMultipleDeviceEnabled = true;
                MSDocker.isHideAppInfoInTaskDescription = false;
                // The anonymous wrapper changes only getPackageName, so DockerApplication decides
                // its flags from that name while everything else comes from the real base context.
                new DockerApplication().attachBaseContext(new ContextWrapper(RuntimeEnvironment.getApplication().getBaseContext()) {
                    @Override
                    public String getPackageName() {
                        return pkg;
                    }
                });
                // The package is the failure message. For the name ending in 7, endsWith is false,
                // so the flag must have been turned off; for the bare name it must stay true.
                assertEquals(pkg, pkg.endsWith("fenshen"), MSDocker.isMultipleDeviceEnabled);
                assertTrue(MSDocker.isHideAppInfoInTaskDescription);
                assertEquals("com.qihoo.magic", MSDocker.sHostPackageNamOfExternalInstallPlugin);
            }
        } finally {
            MSDocker.isMultipleDeviceEnabled = multipleDevice;
            MSDocker.isHideAppInfoInTaskDescription = hideAppInfo;
            MSDocker.sHostPackageNamOfExternalInstallPlugin = installHost;
        }
    }
}
