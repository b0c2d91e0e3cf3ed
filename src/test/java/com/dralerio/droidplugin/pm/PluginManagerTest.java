/*
 * Tests the plugin package manager reached through MSDocker.pluginManager(). It covers installing
 * generated APKs for several users, the rules each install flag follows, installing the phone's
 * own copy and converting it through PluginApkInstaller, and reloading installs in a new
 * PluginManager. APKs are built by ContainerApps.apk from a manifest fragment.
 * ContainerApps.install runs one install and returns its callback events, which start with
 * "started <pkg>" and end with "finished <pkg> <true|false>". Results are read back per user
 * through getPackageInfo, getInstallType, the virtual uid calls and storage info.
 */
package com.dralerio.droidplugin.pm;

import static com.qihoo.magic.plugin.ContainerApps.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dralerio.droidplugin.core.PluginPathHelper;
import com.dralerio.helper.DeviceAppUtils;
import com.qihoo.magic.plugin.ContainerApps;
import com.qihoo.magic.plugin.ContainerApps.InstallCallback;
import com.qihoo.msdocker.MSDocker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

import lanrovex.IPluginService;
import magic.PluginApkInstaller;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    public static final String PKG = "com.example.app";
    private Application app;
    private IPluginService pm;

    /** A launcher activity, a singleTop one, a translucent landscape one and a receiver of "<pkg>.PING". */
    public static File apk(String pkg, int versionCode) throws Exception {
        // The version code goes into the manifest attribute, so apk(PKG, 2) declares versionCode
        // "2".
        return ContainerApps.apk(pkg, "android:versionCode=\"" + versionCode + "\"", "<application>"
                + "<activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>"
                + "<activity android:name=\".Top\" android:launchMode=\"singleTop\"/>"
                + "<activity android:name=\".Float\" android:theme=\"@android:style/Theme.Translucent\" android:screenOrientation=\"landscape\"/>"
                + "<receiver android:name=\".Rcv\"><intent-filter><action android:name=\"" + pkg + ".PING\"/></intent-filter></receiver>"
                + "</application>");
    }

    private static String last(List<String> events) {
        // The final event, the finished line; an empty list would throw here.
        return events.get(events.size() - 1);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The facade every test installs through; PluginManager is built directly only for the
        // restart.
        pm = MSDocker.pluginManager();
    }

    @Test
    public void installsForTwoUsersThroughTheFacade() throws Exception {
        File v2 = apk(PKG, 2);
        // The same file is installed with flag 0 for users 0 and 3; each run starts with "started"
        // and ends with progress 100 and then a successful finish.
        for (int user : new int[]{0, 3}) {
            List<String> events = install(pm, v2, 0, user);
            assertEquals("started " + PKG, events.get(0));
            assertEquals(Arrays.asList("progress 100", "finished " + PKG + " true"), events.subList(events.size() - 2, events.size()));
        }
        // The app's data dir, the parent of its files dir, under which the Plugin tree is kept.
        String data = app.getFilesDir().getParent();
        PackageInfo user0 = pm.getPackageInfo(PKG, 0, 0);
        PackageInfo user3 = pm.getPackageInfo(PKG, 0, 3);
        assertEquals(2, user0.versionCode);
        // User 0 gets uid 10000 and its data under Plugin/<pkg>/data.
        assertEquals(10000, user0.applicationInfo.uid);
        assertEquals(new File(data, "Plugin/" + PKG + "/data").getPath(), user0.applicationInfo.dataDir);
        // User 3 gets uid 20300 and its APK under Plugin/3/<pkg>; the uid carries the user, as the
        // restart test decodes.
        assertEquals(20300, user3.applicationInfo.uid);
        assertEquals(new File(data, "Plugin/3/" + PKG).getPath(), new File(user3.applicationInfo.sourceDir).getParent());
        // Type 2 marks an app installed from a file; the 0 below means the app is not installed
        // for user 5.
        assertEquals(2, pm.getInstallType(PKG, 3));
        // The "app" size is the APK's length.
        assertEquals(v2.length(), pm.getAppStorageInfo(PKG, 3).getLong("app"));
        assertNull(pm.getPackageInfo(PKG, 0, 5));
        assertEquals(0, pm.getInstallType(PKG, 5));

        // An update (flag 2) to a lower version is refused; to a higher one it keeps the app's uid.
        assertEquals("finished " + PKG + " false", last(install(pm, apk(PKG, 1), 2, 3)));
        assertEquals(2, pm.getPackageInfo(PKG, 0, 3).versionCode);
        // Version 3 succeeds: the old APK is gone, the uid stays 20300, and user 0 keeps version
        // 2.
        assertEquals("finished " + PKG + " true", last(install(pm, apk(PKG, 3), 2, 3)));
        assertEquals(3, pm.getPackageInfo(PKG, 0, 3).versionCode);
        assertFalse(new File(user3.applicationInfo.sourceDir).exists());
        assertEquals(20300, pm.getVirtualUid(PKG, -1, 3));
        assertEquals(2, pm.getPackageInfo(PKG, 0, 0).versionCode);
    }

    @Test
    public void installRulesByFlag() throws Exception {
        File v2 = apk(PKG, 2);
        String refused = "finished " + PKG + " false";
        // Flags 2 and 256 both fail while nothing is installed; flag 0 then installs, and flag 0
        // again fails on the installed app.
        assertEquals(refused, last(install(pm, v2, 2, 0)));
        assertEquals(refused, last(install(pm, v2, 256, 0)));
        assertEquals("finished " + PKG + " true", last(install(pm, v2, 0, 0)));
        assertEquals(refused, last(install(pm, v2, 0, 0)));
        // 256 only turns an app installed from the phone's copy into one from a file.
        assertEquals(refused, last(install(pm, apk(PKG, 3), 256, 0)));
        // The refused 256 install left version 2.
        assertEquals(2, pm.getPackageInfo(PKG, 0, 0).versionCode);
    }

    @Test
    public void installsThePhonesCopyAndConvertsItThroughPluginApkInstaller() throws Exception {
        File phoneApk = apk(PKG, 3);
        // Reads the APK as the phone's own package; sourceDir is set by hand so the install can
        // find the file, and the shadow package manager then lists it as installed.
        PackageInfo phone = app.getPackageManager().getPackageArchiveInfo(phoneApk.getPath(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS);
        phone.applicationInfo.sourceDir = phoneApk.getPath();
        shadowOf(app.getPackageManager()).installPackage(phone);
        InstallCallback callback = new InstallCallback();
        // Installing the phone's PackageInfo gives type 1, and sourceDir is the phone's APK path
        // itself, not a copy.
        pm.installPackageFromSys(app.getPackageManager().getPackageInfo(PKG, 0), 0, callback);
        assertEquals("finished " + PKG + " true", callback.last());
        assertEquals(1, pm.getInstallType(PKG, 0));
        PackageInfo info = pm.getPackageInfo(PKG, 0, 0);
        assertEquals(phoneApk.getPath(), info.applicationInfo.sourceDir);
        assertEquals(3, info.versionCode);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
        // The launcher intent resolves to the .Main activity that apk() declares.
        assertEquals(PKG + ".Main", pm.resolveActivityInfo(-1, launch, 0, 0).name);

        // The provider's "install_inner_plugin": no update over the phone's copy.
        callback = new InstallCallback();
        Bundle extras = new Bundle();
        // The installer reports to the binder stored under "binder__"; each attempt gets a fresh
        // callback.
        extras.putBinder("binder__", callback);
        PluginApkInstaller.installPluginWithCallback(app, extras, apk(PKG, 4).getPath(), PKG, 0);
        // Version 4 over the phone's copy is refused and reported with an empty package name,
        // hence the two spaces.
        assertEquals("finished  false", callback.last());
        // "update_install_plugin_to_download_plugin": a lower version only with can_degrade.
        File v1 = apk(PKG, 1);
        callback = new InstallCallback();
        extras.putBinder("binder__", callback);
        PluginApkInstaller.installPluginOrDowngrade(app, extras, v1.getPath(), PKG, 0);
        // Without can_degrade, version 1 over version 3 is refused.
        assertEquals("finished  false", callback.last());
        callback = new InstallCallback();
        extras.putBinder("binder__", callback);
        // can_degrade stays in the reused extras; with it the downgrade succeeds, and the app
        // becomes type 2 with version 1, keeps uid 10000, and the v1 file no longer exists.
        extras.putBoolean("can_degrade", true);
        PluginApkInstaller.installPluginOrDowngrade(app, extras, v1.getPath(), PKG, 0);
        assertEquals("finished " + PKG + " true", callback.last());
        assertEquals(2, pm.getInstallType(PKG, 0));
        assertEquals(1, pm.getPackageInfo(PKG, 0, 0).versionCode);
        assertEquals(10000, pm.getVirtualUid(PKG, -1, 0));
        assertFalse(v1.exists());
    }

    @Test
    public void installedAppsSurviveARestart() throws Exception {
        File v2 = apk(PKG, 2);
        install(pm, v2, 0, 0);
        install(pm, v2, 0, 4);
        Constructor<PluginManager> constructor = PluginManager.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        // The private constructor builds a second, fresh manager, as after a restart.
        PluginManager restarted = constructor.newInstance(app);
        for (int user : new int[]{0, 4}) {
            PackageInfo before = pm.getPackageInfo(PKG, 0, user);
            PackageInfo after = restarted.getPackageInfo(PKG, 0, user);
            assertEquals(2, restarted.getInstallType(PKG, user));
            assertEquals(before.applicationInfo.uid, after.applicationInfo.uid);
            assertEquals(before.applicationInfo.sourceDir, after.applicationInfo.sourceDir);
            assertEquals(2, after.versionCode);
            // Each uid decodes back to the user it was installed for.
            assertEquals(user, DeviceAppUtils.getUserIdFromVuid(after.applicationInfo.uid));
        }
        // A new app after the restart gets a virtual uid of its own; its record keeps a version code past 16 bits.
        InstallCallback callback = new InstallCallback();
        // A new package after the restart gets 10001, the next uid after PKG's 10000.
        restarted.installPackage(apk("com.example.other", 70000).getPath(), 0, callback, 0);
        assertEquals("finished com.example.other true", callback.last());
        assertEquals(10001, restarted.getVUid("com.example.other", -1, 0));
        // 70000 exceeds 65535, so the install info file keeps the full version code.
        assertEquals(70000, DeviceAppUtils.readInstallInfo(new File(PluginPathHelper.getInstallInfoPath(app, 0, "com.example.other"))).versionCode);
    }
}
