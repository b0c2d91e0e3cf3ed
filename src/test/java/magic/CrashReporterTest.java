package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dralerio.droidplugin.hook.HookFactory;
import com.qihoo.magic.plugin.PluginGuardService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private Application app;
    private File dumpDir;

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Before
    public void setUp() throws Exception {
        // The singletons outlive the Application of an earlier test in this JVM: drop them (and
        // the earlier manager's default handler) and start the app's crash reporting again.
        app = RuntimeEnvironment.getApplication();
        Object manager = field(CrashReportManager.class, "instance").get(null);
        if (manager != null) {
            Thread.setDefaultUncaughtExceptionHandler(
                    (Thread.UncaughtExceptionHandler) field(CrashReportManager.class, "previous").get(manager));
        }
        field(CrashReportManager.class, "instance").set(null, null);
        field(CrashReporter.class, "instance").set(null, null);
        app.onCreate();
        dumpDir = new File(CrashReportManager.getInstance(app).getDumpDir());
    }

    @After
    public void tearDown() {
        HookFactory.getInstance().setHookEnable(true);
    }

    private Set<String> dumps() {
        String[] names = dumpDir.list();
        return names == null ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void uncaughtCrashReachesCrashFileAndCallback() throws Exception {
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom in app");
        }, "worker");
        t.start();
        t.join();

        Set<String> files = dumps();
        assertEquals(1, files.size());
        String name = files.iterator().next();
        assertTrue(name.startsWith("crash_"));
        String text = new String(Files.readAllBytes(new File(dumpDir, name).toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("thread=worker"));
        assertTrue(text.contains("IllegalStateException: boom in app"));
        // onCrashCollected: hooks off, the crash broadcast sent
        assertFalse(HookFactory.getInstance().isHookEnable());
        boolean sent = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent |= "com.quxing.fenshen32.PACKAGE_EXCEPTION".equals(i.getAction());
        }
        assertTrue(sent);
    }

    /** A crash from the system's crash report; gives the collector mode of its file, or null when refused. */
    private String crash(String trace) throws Exception {
        Thread.sleep(2); // file names are the time in milliseconds
        Set<String> before = dumps();
        com.dralerio.droidplugin.utils.CrashReporter.report(trace);
        Set<String> after = dumps();
        after.removeAll(before);
        if (after.isEmpty()) {
            return null;
        }
        for (String line : Files.readAllLines(new File(dumpDir, after.iterator().next()).toPath())) {
            if (line.startsWith("mode=")) {
                return line.substring(5);
            }
        }
        throw new AssertionError("no mode line");
    }

    @Test
    public void crashConfigLimitsCountPerWindow() throws Exception {
        String key = Application.getProcessName() + "_1";
        try (FileOutputStream out = app.openFileOutput("crash_config.ini", 0)) {
            out.write(("{\"" + key + "\":{\"max\":2,\"interval\":3600000,\"popmax\":1}}").getBytes(StandardCharsets.UTF_8));
        }
        SharedPreferences counters = app.getSharedPreferences("crash_config", 0);

        assertEquals("emCollector", crash("trace 1"));
        assertEquals("emHideCollector", crash("trace 2"));
        assertNull(crash("trace 3"));
        assertEquals(3, counters.getLong(key + "_maxcount", 0));

        // An hour after the last handled crash the counters start again.
        counters.edit().putLong(key + "_timestamp", System.currentTimeMillis() - 3600000).commit();
        assertEquals("emCollector", crash("trace 4"));
        assertEquals(1, counters.getLong(key + "_maxcount", 0));
    }

    /**
     * The guard service's process (the manifest's ":CoreService"): the app started there registers
     * the network receiver, and the network coming back uploads the kept crash files.
     */
    @Test
    public void coreServiceProcessUploadsWhenConnected() throws Exception {
        ShadowApplication.setProcessName(app.getPackageManager().getServiceInfo(new ComponentName(app, PluginGuardService.class), 0).processName);
        setUp();
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; ShadowLog.getLogsForTag("CrashReportManager").isEmpty(); i++) {
            assertTrue(i < 100); // the receiver's upload thread waits 5 s first
            Thread.sleep(100);
        }
        assertTrue(ShadowLog.getLogsForTag("CrashReportManager").get(0).msg.startsWith("no crash server"));
    }
}
