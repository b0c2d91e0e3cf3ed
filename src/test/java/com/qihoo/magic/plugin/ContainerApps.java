/*
 * Builds throwaway APKs for tests by writing a manifest into a temporary directory and packaging
 * it with the aapt tool. It then installs them into the container through
 * IPluginService.installPackage. InstallCallback records each install callback as a string and
 * opens a latch on onFinished, so install blocks until the engine reports the end and returns the
 * recorded events. The two-argument install also asserts that the last event reports success.
 * LaunchCallback keeps only the package and process that onApplicationCreate reports, so tests can
 * check them once the engine reaches that step.
 */
package com.qihoo.magic.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.qihoo.msdocker.MSDocker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lanrovex.IPluginService;

/** Test side: container-app APKs made with aapt from a manifest, their install into the container, the callbacks. */
public class ContainerApps {
    /** A manifest-only APK: attributes go on the manifest element, content inside it. */
    public static File apk(String pkg, String attributes, String content) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        // The manifest is one concatenated string: attributes go right after the package attribute
        // and content goes between the tags without escaping, so callers must pass well-formed XML
        // fragments.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" " + attributes + ">" + content + "</manifest>").getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, "app.apk");
        // The -I option gives aapt the framework resources that the android: attributes resolve
        // against; inheritIO sends aapt's messages to the test output.
        Process p = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        // A nonzero exit from aapt fails the test here, so callers never get back a path to an APK
        // that was not built.
        assertEquals(0, p.waitFor());
        return out;
    }

    /** A launcher activity and a BOOT_COMPLETED receiver. */
    static File apk(String pkg) throws Exception {
        return apk(pkg, "android:versionCode=\"1\"", "<application><activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity><receiver android:name=\".Boot\"><intent-filter>"
                + "<action android:name=\"android.intent.action.BOOT_COMPLETED\"/></intent-filter></receiver></application>");
    }

    public static class InstallCallback extends IPackageInstallCallback.Stub {
        /**
         * Events in callback order, such as "started p", "progress 50", "finished p true"; an
         * ArrayList is not synchronized, so read it after last() has returned.
         */
        public final List<String> events = new ArrayList<>();
        public final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void onStarted(String pkg) {
            events.add("started " + pkg);
        }

        @Override
        public void onProgress(String pkg, int progress) {
            events.add("progress " + progress);
        }

        @Override
        public void onFinished(String pkg, boolean ok) {
            events.add("finished " + pkg + " " + ok);
            // Counting down only here makes last() wait for the finish, not for the start or any
            // progress report.
            done.countDown();
        }

        public String last() throws InterruptedException {
            // Waits at most ten seconds, so an install that never finishes fails the test instead
            // of hanging it.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return events.get(events.size() - 1);
        }
    }

    public static List<String> install(IPluginService pm, File apk, int flags, int userId) throws Exception {
        InstallCallback callback = new InstallCallback();
        pm.installPackage(apk.getPath(), flags, callback, userId);
        // Blocks until onFinished; the events come back even when the install reported failure,
        // and the caller checks them.
        callback.last();
        return callback.events;
    }

    static void install(String pkg, int userId) throws Exception {
        List<String> events = install(MSDocker.pluginManager(), apk(pkg), 0, userId);
        assertEquals("finished " + pkg + " true", events.get(events.size() - 1));
    }

    /** Records what the launch tells: onApplicationCreate's package and process. */
    public static class LaunchCallback extends IActivityCallback.Stub {
        /**
         * Null until onApplicationCreate runs; volatile so a value written on another thread is
         * visible to the test that reads it.
         */
        volatile String created;

        public void onColdLaunch(boolean cold, Intent intent, String pkg, String process, boolean alive) {
        }

        public void onLaunchActivity() {
        }

        public void onActivityCreate() {
        }

        public void onActivityResume() {
        }

        public boolean onActivityFirstFrame(ActivityInfo info) {
            return false;
        }

        public boolean onActivityDestroy() {
            return false;
        }

        public void onApplicationCreate(String pkg, String process) {
            created = pkg + " " + process;
        }
    }
}
