/*
 * Reads user restrictions back through the app's real UserManager code, so each request reaches
 * the hooked user service rather than Robolectric's shadow. It checks that a restriction belongs
 * to the container user the process is attached to.
 */
package com.dralerio.droidplugin.hook.newsolution;

import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;

import com.dralerio.droidplugin.client.DockerClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The user service a plugin process installs, used through the app's UserManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PluginProcessApp.class)
public class UserManagerHookTest {
    /** UserManager's own code (Robolectric's shadow would answer instead of the service). */
    @ForType(UserManager.class)
    interface RealUserManager {
        @Direct void setUserRestriction(String key, boolean value);
        /** The step of hasUserRestriction(key) that asks the service (Robolectric shadows it). */
        @Direct boolean hasUserRestrictionForUser(String key, int userId);
        @Direct Bundle getUserRestrictions();
    }

    @Test
    public void restrictionIsReadBackForItsContainerUser() {
        // The reflector calls UserManager's own methods on the app's instance, skipping the
        // shadow.
        RealUserManager users = reflector(RealUserManager.class,
                RuntimeEnvironment.getApplication().getSystemService(Context.USER_SERVICE));
        DockerClient.getInstance().attach("com.example.mail", "com.example.mail", 1, 20001);
        users.setUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS, true);
        // The userId argument is 0 each time; the answer follows the attach, not this argument.
        assertTrue(users.hasUserRestrictionForUser(UserManager.DISALLOW_MODIFY_ACCOUNTS, 0));
        assertTrue(users.getUserRestrictions().getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS));
        // Re-attached with 2 as the third argument, the restriction set under 1 is no longer seen.
        DockerClient.getInstance().attach("com.example.mail", "com.example.mail", 2, 20002);
        assertFalse(users.hasUserRestrictionForUser(UserManager.DISALLOW_MODIFY_ACCOUNTS, 0));
    }
}
