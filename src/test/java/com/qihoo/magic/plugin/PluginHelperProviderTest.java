/*
 * Calls PluginHelperProvider through the ContentResolver at its authority and checks key-value
 * storage, caller checks, launching and data transfer. setUp maps the test's own calling uid to
 * the app's package, so the provider sees its own app as the caller. foreignCallersAreRefused maps
 * a different uid to other names. The install tests build APKs with ContainerApps and wait on its
 * callbacks. encrypted() produces a file name the way a host does: AES/CBC, keyed by the package
 * name, with the file size as the IV.
 */
package com.qihoo.magic.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.Base64;

import com.dralerio.droidplugin.stub.StubService;
import com.qihoo.msdocker.MSDocker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import magic.CryptoUtils;

/** PluginHelperProvider.call as the ContentResolver serves it; the caller is the app's own package (hostCaller). */
@RunWith(RobolectricTestRunner.class)
public class PluginHelperProviderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The system names the calling uid; here the caller is this app itself.
        shadowOf(app.getPackageManager()).setNameForUid(Binder.getCallingUid(), app.getPackageName());
    }

    private Bundle call(String method, String arg, Bundle extras) {
        // Each call goes through the resolver, so Robolectric routes it to the provider registered
        // for this authority, and the provider sees the caller set up in setUp.
        return app.getContentResolver().call(Uri.parse("content://com.quxing.fenshen32.dkplugin_helper"), method, arg, extras);
    }

    /** This build serves the app the caller names (pkg_name, user_id). */
    private static Bundle plugin(String pkg) {
        Bundle b = new Bundle();
        b.putString("pkg_name", pkg);
        b.putInt("user_id", 0);
        return b;
    }

    private static Bundle paras(String pkg, String... keys) {
        Bundle b = plugin(pkg);
        // paras lists the keys to read; it is copied into a new ArrayList because
        // putStringArrayList takes that type.
        b.putStringArrayList("paras", new ArrayList<>(Arrays.asList(keys)));
        return b;
    }

    @Test
    public void keyValuesRoundTripBooleans() {
        Bundle set = plugin("com.example.plugin");
        set.putBoolean("lock_opened", true);
        set.putBoolean("press_home", false);
        // A non-boolean value stored next to the booleans; the read below shows it does not come
        // back.
        set.putString("note", "not a boolean");
        call("set_key_value", null, set);

        Bundle got = call("get_keys_values", null, paras("com.example.plugin", "lock_opened", "press_home", "note", "screen_off"));
        assertTrue(got.getBoolean("lock_opened"));
        assertFalse(got.getBoolean("press_home", true));
        // Only the two booleans come back: the string note and the never-set screen_off are both
        // absent, so the size is 2.
        assertEquals(2, got.size());
        assertTrue(call("get_key_value", "lock_opened", plugin("com.example.plugin")).getBoolean("lock_opened"));
        // An empty key name gives a null bundle, not an empty one.
        assertNull(call("get_key_value", "", plugin("com.example.plugin")));
        // No pkg_name: this build has no app to serve.
        Bundle noPkg = new Bundle();
        noPkg.putStringArrayList("paras", new ArrayList<>(Arrays.asList("lock_opened")));
        assertNull(call("get_keys_values", null, noPkg));
    }

    @Test
    public void foreignCallersAreRefused() {
        Bundle set = plugin("com.example.plugin");
        set.putBoolean("lock_opened", true);
        // The known host without its signature, and any other app, get nothing and change nothing.
        for (String caller : new String[]{"com.qihoo.magic", "com.other.app"}) {
            // Changes the calling uid and then names it, so the provider's lookup of the caller
            // returns that name.
            ShadowBinder.setCallingUid(10077);
            shadowOf(app.getPackageManager()).setNameForUid(10077, caller);
            call("set_key_value", null, set);
            assertNull(call("get_keys_values", null, paras("com.example.plugin", "lock_opened")));
        }
        // reset returns the calling uid to the test's own, which setUp mapped to the app's
        // package.
        ShadowBinder.reset();
        // Back as the app itself, the read returns an empty bundle, which shows that none of the
        // refused set calls stored lock_opened.
        assertEquals(0, call("get_keys_values", null, paras("com.example.plugin", "lock_opened")).size());
    }

    @Test
    public void launchWithNoCallbackReachesTheLaunchCallback() throws Exception {
        ContainerApps.install("com.example.launch", 0);
        ContainerApps.LaunchCallback callback = new ContainerApps.LaunchCallback();
        Bundle launch = plugin("com.example.launch");
        // binder__ is the key under which the provider takes the caller's callback binder.
        launch.putBinder("binder__", callback);
        call("launch", null, launch);
        // The second launch carries no callback; the one given by the first launch is still the
        // one notified below.
        call("launch_with_no_callback", null, plugin("com.example.launch"));

        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The most recently started service is a stub service, meaning a stub process was asked to
        // start for the app.
        assertTrue(started.get(started.size() - 1).getComponent().getClassName().startsWith(StubService.class.getName()));
        // Nothing is reported until the app's process says its Application exists.
        assertNull(callback.created);
        // The app's process, once its Application is made, reports to the engine.
        MSDocker.pluginManager().onApplicationCreate("com.example.launch", "com.example.launch", 0);
        assertEquals("com.example.launch com.example.launch", callback.created);
    }

    /** The host names a file AES-encrypted with this package as key and the size as IV. */
    private String encrypted(String text, long size) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is the package name's bytes, zero-padded or cut to 32 bytes by copyOf. The IV is
        // CryptoUtils.toBytes of the size, zero-padded or cut to 16 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(app.getPackageName().getBytes(), 32), "AES"),
                new IvParameterSpec(Arrays.copyOf(CryptoUtils.toBytes(size), 16)));
        return Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.DEFAULT);
    }

    @Test
    public void dataTransferInstallsTheInnerPlugin() throws Exception {
        File apk = ContainerApps.apk("com.example.inner");
        Bundle transfer = plugin("com.example.inner");
        transfer.putString("action", "install_inner_plugin");
        transfer.putLong("size", apk.length());
        // Here the encrypted name is a file URI; the failing test below passes a plain path
        // instead.
        transfer.putString("name", encrypted(Uri.fromFile(apk).toString(), apk.length()));
        ContainerApps.InstallCallback callback = new ContainerApps.InstallCallback();
        transfer.putBinder("binder__", callback);
        call("data_transfer", null, transfer);

        assertEquals("finished com.example.inner true", callback.last());
        assertEquals(2, MSDocker.pluginManager().getInstallType("com.example.inner", 0));
    }

    /** The phone's copy cannot go into the container (it has no application info): no transfer, the caller is told it failed. */
    @Test
    public void dataTransferStopsWhenTheInstallFails() throws Exception {
        PackageInfo phone = new PackageInfo();
        phone.packageName = "com.example.broken";
        // Registers the package on the phone side only; the data APK built next is for a different
        // package.
        shadowOf(app.getPackageManager()).installPackage(phone);
        File data = ContainerApps.apk("com.example.data");
        Bundle transfer = plugin("com.example.broken");
        transfer.putLong("size", data.length());
        transfer.putString("name", encrypted(data.getPath(), data.length()));
        ContainerApps.InstallCallback callback = new ContainerApps.InstallCallback();
        transfer.putBinder("binder__", callback);
        call("data_transfer", null, transfer);

        // The package in the finished event is empty, so "finished " + "" + " false" gives two
        // spaces.
        assertEquals("finished  false", callback.last());
        // Only the finished event arrives: neither started nor progress was reported before the
        // failure.
        assertEquals(1, callback.events.size());
    }
}
