package com.qihoo.magic.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.qihoo.msdocker.MSDocker;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test side: a small APK made with aapt (launcher activity, BOOT_COMPLETED receiver) and its install into the container. */
class ContainerApps {
    static File apk(String pkg) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"1\"><application><activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
                + "</intent-filter></activity><receiver android:name=\".Boot\"><intent-filter>"
                + "<action android:name=\"android.intent.action.BOOT_COMPLETED\"/></intent-filter></receiver>"
                + "</application></manifest>").getBytes());
        File out = new File(dir, "app.apk");
        Process p = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return out;
    }

    static class InstallCallback extends IPackageInstallCallback.Stub {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String result;

        public void onStarted(String pkg) {
        }

        public void onProgress(String pkg, int progress) {
        }

        public void onFinished(String pkg, boolean ok) {
            result = pkg + " " + ok;
            done.countDown();
        }

        String await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return result;
        }
    }

    /** Records what the launch tells: onApplicationCreate's package and process. */
    static class LaunchCallback extends IActivityCallback.Stub {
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

    static void install(String pkg, int userId) throws Exception {
        InstallCallback cb = new InstallCallback();
        MSDocker.pluginManager().installPackage(apk(pkg).getPath(), 0, cb, userId);
        assertEquals(pkg + " true", cb.await());
    }
}
