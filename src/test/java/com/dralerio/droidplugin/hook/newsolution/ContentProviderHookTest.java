/*
 * Checks that the providers the system hands a container app's plugin process come back wrapped by
 * hooks once the app's Application is created. setUp starts the host engine and installs
 * OutsideProvider under four authorities through ActivityThread's private installProvider. Only
 * then does it attach the container package and report its Application, so the wrapping finds
 * those providers already in the process. Each test acquires a provider by authority and checks
 * what the hook changed: paths in results, the caller's package, an insert that never reaches the
 * provider, empty contacts, and settings calls gated by the privacy switch. The static list
 * reached records which calls got through to the real provider.
 */
package com.dralerio.droidplugin.hook.newsolution;

import static org.junit.Assert.*;

import android.app.ActivityThread;
import android.app.Application;
import android.app.ContentProviderHolder;
import android.content.AttributionSource;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.res.CompatibilityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;

import com.dralerio.droidplugin.client.DockerClient;
import com.qihoo.msdocker.MSDocker;
import com.qihoo.msdocker.PluginDBHelperExternal.ProtectionPrivacyTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import magic.ProtectionPrivacyHelper;

/** The providers a container app holds, wrapped when its Application is created (PluginClientHelper.replaceProviders). */
@RunWith(RobolectricTestRunner.class)
@Config(application = PluginProcessApp.class)
public class ContentProviderHookTest {
    static final String PKG = "com.example.photos";
    /**
     * Static because Robolectric creates the provider instances; the tests assert its exact order,
     * so setUp clears it before each test.
     */
    static final List<String> reached = new ArrayList<>();

    /** An outside provider: one row whose "_data" is a real (redirected) path. */
    public static class OutsideProvider extends ContentProvider {
        /**
         * Static for the same reason; setUp points it under the redirection dir so the hook's
         * rewrite of the returned path can be seen.
         */
        static String data;

        @Override public boolean onCreate() { return true; }
        /**
         * Always answers one row (1, data), whatever the selection, and records the uri it was
         * asked for.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            reached.add("query " + uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
            cursor.addRow(new Object[]{1, data});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Records the uri and answers it with "/7" appended, so an answer without that suffix did
         * not come from here.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { reached.add("insert " + uri); return Uri.withAppendedPath(uri, "7"); }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        /**
         * Its "real" value tells a passed-through settings call from one the hook answered itself.
         */
        @Override public Bundle call(String authority, String method, String arg, Bundle extras) {
            reached.add("call " + method);
            Bundle bundle = new Bundle();
            bundle.putString("value", "real");
            return bundle;
        }
    }

    private Application app;
    /**
     * The package is PKG; containerAppGetsHookedProviders shows the hook rewrites this same object
     * to the host package during a query.
     */
    private final AttributionSource caller = new AttributionSource.Builder(Process.myUid()).setPackageName(PKG).build();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The engine goes in first: the attach and Application-created steps at the end of setUp
        // run against it.
        PluginProcessApp.startHostEngine(app);
        reached.clear();
        // the sdcard redirection DockerApplication sets up in plugin processes of other builds (this BASE32 package keeps the sdcard)
        MSDocker.sSdcardRedirectionDir = Environment.getExternalStorageDirectory() + "/docker";
        // With the dir above this is <external>/docker/DCIM/a.jpg; the media test expects
        // <external>/DCIM/a.jpg back.
        OutsideProvider.data = MSDocker.sSdcardRedirectionDir + "/DCIM/a.jpg";
        for (String authority : new String[]{"media", "call_log", "com.android.contacts", Settings.AUTHORITY}) {
            acquiredBySystem(authority);
        }
        // Attaching and reporting the Application come after all four providers are installed, so
        // they are in place to be wrapped when the Application is created.
        DockerClient.getInstance().attach(PKG, PKG, 0, 20000);
        DockerClient.getInstance().onApplicationCreated(PKG, app, CompatibilityInfo.DEFAULT_COMPATIBILITY_INFO);
    }

    /** The system's part: the provider handed to this process and installed by ActivityThread. */
    private void acquiredBySystem(String authority) throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.name = OutsideProvider.class.getName();
        // A package built from the authority, so each provider's package differs from PKG.
        info.packageName = "com.android.providers." + authority;
        info.exported = true;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = Process.myUid();
        ContentProviderHolder holder = new ContentProviderHolder(info);
        // create(info) attaches the ProviderInfo to the provider; its IContentProvider is what
        // ActivityThread will hold for this authority.
        holder.provider = Robolectric.buildContentProvider(OutsideProvider.class).create(info).get().getIContentProvider();
        holder.noReleaseNeeded = true;
        // installProvider is private, so it is looked up by its exact parameter list; the holder
        // already carries a provider, so ActivityThread records that one instead of loading the
        // class itself.
        Method install = ActivityThread.class.getDeclaredMethod("installProvider", Context.class, ContentProviderHolder.class,
                ProviderInfo.class, boolean.class, boolean.class, boolean.class);
        install.setAccessible(true);
        // The booleans are noisy=false, noReleaseNeeded=true and stable=true, in the method's
        // parameter order.
        install.invoke(ActivityThread.currentActivityThread(), app, holder, info, false, true, true);
    }

    private IContentProvider acquire(String authority) {
        // A stable acquire from ActivityThread's provider map; once the Application is created it
        // returns the hook proxy in place of the installed provider.
        return ActivityThread.currentActivityThread().acquireProvider(app, authority, UserHandle.myUserId(), true);
    }

    @After
    public void tearDown() {
        // Clearing the engine and the redirection dir keeps them from reaching later tests.
        PluginProcessApp.stopHostEngine();
        MSDocker.sSdcardRedirectionDir = null;
    }

    @Test
    public void containerAppGetsHookedProviders() throws Exception {
        IContentProvider media = acquire("media");
        // The media provider is a dynamic proxy whose handler is the generic ContentProviderHook.
        assertTrue(Proxy.getInvocationHandler(media) instanceof ContentProviderHook);
        Cursor cursor = media.query(caller, Uri.parse("content://media/external/images/media"), null, null, null);
        assertTrue(cursor.moveToFirst());
        // Column 1 is _data: the redirected path comes back with its "/docker" segment removed.
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/a.jpg", cursor.getString(1));
        // The query rewrote the caller's package from PKG to the host's.
        assertEquals(app.getPackageName(), caller.getPackageName());

        Uri call = Uri.parse("content://call_log/calls");
        // The answer is the uri unchanged, without the "/7" OutsideProvider would append, and
        // reached lists no insert: the hook answered on its own.
        assertEquals(call, acquire("call_log").insert(caller, call, new ContentValues(), null));

        // contacts come back empty whenever the engine is reachable (ContactsProviderHook reads no privacy switch)
        IContentProvider contacts = acquire("com.android.contacts");
        // Contacts get their own hook class, unlike media.
        assertTrue(Proxy.getInvocationHandler(contacts) instanceof ContactsProviderHook);
        Cursor people = contacts.query(caller, Uri.parse("content://com.android.contacts/contacts"), null, null, null);
        // The real provider returns one row, yet the cursor the caller sees is empty.
        assertEquals(0, people.getCount());
        assertFalse(people.moveToFirst());
        // Both queries did reach the real provider; the call_log insert did not.
        assertEquals("[query content://media/external/images/media, query content://com.android.contacts/contacts]", reached.toString());
    }

    /** The phone-info switch: 2 (risky app) or 1 protects the device id, 0 (the user's choice) and -1 leave it. */
    @Test
    public void settingsCallFollowsPrivacySwitch() throws Exception {
        IContentProvider settings = acquire(Settings.AUTHORITY);
        // Turns phone-info protection on for PKG in user 0.
        ProtectionPrivacyHelper.saveSettings(app, PKG, 0, true);
        // With protection on, the ANDROID_ID read returns an empty bundle and, as the next check
        // shows, never reaches OutsideProvider.
        assertTrue(settings.call(caller, Settings.AUTHORITY, "GET_secure", Settings.Secure.ANDROID_ID, new Bundle()).isEmpty());
        assertTrue(reached.isEmpty());
        ContentValues userChoice = new ContentValues();
        // Writes 0, the user's choice, straight into the privacy table row keyed PKG + "_0"; the
        // hook then lets the call through to OutsideProvider's "real" value.
        userChoice.put(ProtectionPrivacyTable.COLUMN_PHONE_INFO_IS_OPEN, 0);
        app.getContentResolver().update(ProtectionPrivacyTable.CONTENT_URI, userChoice,
                ProtectionPrivacyTable.COLUMN_PACKAGE_USER_ID + "=?", new String[]{PKG + "_0"});
        assertEquals("real", settings.call(caller, Settings.AUTHORITY, "GET_secure", Settings.Secure.ANDROID_ID, new Bundle()).getString("value"));
    }
}
