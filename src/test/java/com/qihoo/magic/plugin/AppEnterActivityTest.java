/*
 * Drives AppEnterActivity under Robolectric along its two launch paths. Launched with a package
 * and user the container lacks, it shows a loading page and asks for Bluetooth permission. After a
 * denial it toasts about the permission, then checks its caller and finishes with a host-not-found
 * toast for an unknown one. Launched with no extras it shows the button page, whose button toasts
 * that the host is missing until the host package and a launcher activity are registered. After
 * that the button starts the host's launcher.
 */
package com.qihoo.magic.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.quxing.fenshen32.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** AppEnterActivity, which this build (double-docker host) runs with AppEnterHelper. */
@RunWith(RobolectricTestRunner.class)
public class AppEnterActivityTest {

    /**
     * A package and user the container lacks: the launch page, the Bluetooth permission request;
     * after a denial (its toast) the caller is checked, and an unknown one is refused.
     */
    @Test
    public void unknownCallerIsRefused() {
        // The package, user and name extras select the launch path for an app the container does
        // not have.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppEnterActivity.class)
                .putExtra("pkg_name", "com.example.absent").putExtra("user_id", 0).putExtra("app_name", "Absent");
        ActivityController<AppEnterActivity> controller = Robolectric.buildActivity(AppEnterActivity.class, intent);
        AppEnterActivity activity = controller.get();
        // Set before setup so the caller check sees an unknown package.
        shadowOf(activity).setCallingPackage("com.other.app");
        controller.setup();

        assertNull(activity.findViewById(R.id.btn_ok));
        // No OK button: the content's first child holds a ProgressBar as its own first child,
        // which is the loading page.
        assertTrue(((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0) instanceof ProgressBar);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, asked[0]);
        assertFalse(activity.isFinishing());

        // Request code 1 with every permission denied.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.not_grant_permission, activity.getString(R.string.app_name))));
        // The host-not-found toast comes last, after the permission toast.
        assertEquals(activity.getString(R.string.not_found_host_name), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** No package: the double-docker page; its button opens the host app, or says it is missing. */
    @Test
    public void withoutPackageTheButtonOpensTheHost() {
        Application app = RuntimeEnvironment.getApplication();
        AppEnterActivity activity = Robolectric.buildActivity(AppEnterActivity.class).setup().get();
        activity.findViewById(R.id.btn_ok).performClick();
        // With the host absent the button shows the not-found toast formatted with the fixed name
        // argument, and no activity is started.
        assertEquals(activity.getString(R.string.not_found_app, "分身"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        PackageInfo host = new PackageInfo();
        host.packageName = "com.quxing.fenshen";
        // Registers the host package and a MAIN/LAUNCHER activity so the button's launch resolves.
        shadowOf(app.getPackageManager()).installPackage(host);
        ComponentName main = new ComponentName("com.quxing.fenshen", "com.quxing.fenshen.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        activity.findViewById(R.id.btn_ok).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(main, opened.getComponent());
        // The launch carries from_32helper set to true, and the page stays open.
        assertTrue(opened.getBooleanExtra("from_32helper", false));
        assertFalse(activity.isFinishing());
    }
}
