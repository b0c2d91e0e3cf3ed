/*
 * Robolectric tests that fire bridged pending intents of a container app installed for user 1.
 * Each test builds the intent a bridge receives and runs the bridge component. It then reads the
 * next started activity or service from the host's shadow and checks that the original intent
 * reached a stub of that user.
 */
package com.dopen.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import com.dralerio.droidplugin.client.PluginClientTest;
import com.dralerio.droidplugin.stub.StubActivity;
import com.dralerio.droidplugin.stub.StubService;
import com.qihoo.msdocker.MSDocker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanrovex.DockerIntents;

/** Bridged pending intents, fired at the host's bridge components. */
@RunWith(RobolectricTestRunner.class)
public class PendingIntentBridgeTest {
    private static final String PKG = PluginClientTest.PKG;

    /**
     * An activity PendingIntent a container app of user 1 made (in the form ActivityManagerHook's
     * getIntentSender gives it) is fired; the bridge starts the original intent in a stub
     * activity of that user.
     */
    @Test
    public void activityBridgeStartsOriginalForItsUser() throws Exception {
        Application host = RuntimeEnvironment.getApplication();
        // Installs the app on the phone and clones it into the container for user 1 before the
        // engine is asked for its virtual uid.
        PluginClientTest.install(PluginClientTest.buildApk(), 1);
        Intent original = new Intent("com.example.clientbox.OPEN").setClassName(PKG, PKG + ".Main").putExtra("n", 7);
        // Keeps the original's filter but points at the activity bridge. Extras name the target
        // uid, package, original intent, PendingIntent flags, request code, sender type and user
        // 1.
        Intent bridge = original.cloneFilter().setComponent(new ComponentName(host, PendingIntentActivityBridge.class))
                .putExtra("target_vuid", MSDocker.pluginManager().getVirtualUid(PKG, -1, 1))
                .putExtra("com.dralerio.droidplugin.target.pkgname", PKG)
                .putExtra("com.dralerio.droidplugin.OldIntent", original)
                .putExtra("com.dopen.bridge.pending.get.flags", PendingIntent.FLAG_IMMUTABLE)
                .putExtra("com.dopen.bridge.pending.get.requestcode", 0)
                .putExtra("com.dopen.bridge.pending.get.type", ActivityManager.INTENT_SENDER_ACTIVITY)
                .putExtra("USER_ID", 1);
        // Sending only records the start on the host's shadow, so the bridge activity is then
        // created by hand from that recorded intent.
        PendingIntent.getActivity(host, 0, bridge, PendingIntent.FLAG_IMMUTABLE).send();
        Robolectric.buildActivity(PendingIntentActivityBridge.class, shadowOf(host).getNextStartedActivity()).create();

        Intent[] stub = new Intent[1];
        // The stub start can come from background work, so the main looper is idled until a
        // started activity appears.
        PluginClientTest.await(() -> (stub[0] = shadowOf(host).getNextStartedActivity()) != null);
        assertTrue(stub[0].getComponent().getClassName().startsWith(StubActivity.class.getName()));
        assertEquals(1, stub[0].getIntExtra("userId", -1));
        // The original rides inside the stub intent; its component and extra n=7 must come through
        // unchanged.
        Intent started = stub[0].getParcelableExtra("com.dralerio.droidplugin.OldIntent");
        assertEquals(original.getComponent(), started.getComponent());
        assertEquals(7, started.getIntExtra("n", 0));
    }

    /**
     * A service PendingIntent of a container app of user 1 (the selector form DockerIntents.wrapForLaunch
     * gives in that user's process) fired at the service bridge: the service's stub starts for user 1.
     */
    @Test
    public void serviceBridgeStartsServiceOfUserOne() throws Exception {
        Application host = RuntimeEnvironment.getApplication();
        PluginClientTest.install(PluginClientTest.buildApk(), 1);
        int vuid = MSDocker.pluginManager().getVirtualUid(PKG, -1, 1);
        Intent original = new Intent().setClassName(PKG, PluginClientTest.BoxService.class.getName());
        Intent sender = DockerIntents.wrapForLaunch(host, ActivityManager.INTENT_SENDER_SERVICE, original, PKG);
        // The uid and user-1 extras go on the selector, the form this sender has in user 1's
        // process.
        sender.getSelector().putExtra("_docker_|_uid_", vuid).putExtra("_docker_|_userid_", 1);
        Robolectric.buildService(PendingIntentServiceBridge.class, sender).create().startCommand(0, 1);

        Intent stub;
        // Other services can start first, so started services are read until one is a stub
        // service.
        do {
            stub = shadowOf(host).getNextStartedService();
        } while (!stub.getComponent().getClassName().startsWith(StubService.class.getName()));
        // The stub must carry user 1's virtual uid that was put on the selector.
        assertEquals(vuid, stub.getIntExtra("target_vuid", -1));
        Intent started = stub.getParcelableExtra("com.dralerio.droidplugin.OldIntent");
        assertEquals(original.getComponent(), started.getComponent());
    }
}
