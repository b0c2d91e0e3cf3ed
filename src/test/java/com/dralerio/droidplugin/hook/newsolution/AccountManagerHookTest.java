/*
 * Uses the account service that a plugin process installs, through the app's `AccountManager`.
 * `setUp` starts the host engine, then wraps the system `AccountManager` in a Robolectric
 * reflector, so its own code reaches the installed `IAccountManager` proxy. `attach` sets the
 * container package and user before each call, and the account store answers per user and package.
 * The shared-account test skips `AccountManager` and calls the proxy's handler directly, using
 * `Method` objects taken from a local interface.
 */
package com.dralerio.droidplugin.hook.newsolution;

import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.dralerio.droidplugin.client.DockerClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** The account service a plugin process installs, used through the app's AccountManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PluginProcessApp.class)
public class AccountManagerHookTest {
    /** AccountManager's own code (Robolectric's shadow would answer instead of the service). */
    @ForType(AccountManager.class)
    interface RealAccountManager {
        /**
         * Two `addAccountExplicitly` overloads are declared so that both the 3-argument and the
         * 4-argument (visibility map) paths are driven.
         */
        @Direct boolean addAccountExplicitly(Account account, String password, Bundle extras);
        @Direct boolean addAccountExplicitly(Account account, String password, Bundle extras, Map<String, Integer> visibility);
        @Direct Account[] getAccountsByType(String type);
        @Direct Account[] getAccountsByTypeForPackage(String type, String packageName);
        @Direct AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback, Handler handler);
        @Direct AccountManagerFuture<Boolean> hasFeatures(Account account, String[] features, AccountManagerCallback<Boolean> callback, Handler handler);
        @Direct AccountManagerFuture<Bundle> confirmCredentials(Account account, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler);
        @Direct AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler);
    }

    /** The shared-account calls of IAccountManager on API 18 to 27 (this level no longer declares them). */
    interface SharedAccounts {
        /**
         * These methods serve only as `Method` objects handed to the handler, with their argument
         * arrays. Their signatures follow the older service interface.
         */
        boolean addSharedAccountAsUser(Account account, int userId);
        Account[] getSharedAccountsAsUser(int userId);
        boolean renameSharedAccountAsUser(Account account, String newName, int userId);
        boolean removeSharedAccountAsUser(Account account, int userId);
    }

    private RealAccountManager accounts;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The engine must be running before `AccountManager` is fetched, so that its service is
        // the installed proxy.
        PluginProcessApp.startHostEngine(app);
        AccountManager am = (AccountManager) app.getSystemService(Context.ACCOUNT_SERVICE);
        ReflectionHelpers.setField(am, "mContext", app); // the shadow skips the constructor that sets it
        // Calls through `accounts` run `AccountManager`'s real code on `am`.
        accounts = reflector(RealAccountManager.class, am);
    }

    private static void attach(String pkg, int user) {
        // The virtual uid is 20000 plus the user; user 1 gives 20001. The package doubles as the
        // process name.
        DockerClient.getInstance().attach(pkg, pkg, user, 20000 + user);
    }

    @After
    public void tearDown() {
        PluginProcessApp.stopHostEngine();
    }

    /**
     * The same account added as user 1 is invisible to the same package as user 2, so the store is
     * keyed by container user.
     */
    @Test
    public void accountsAreKeptPerContainerUser() {
        Account account = new Account("a@b.c", "com.example.users");
        attach("com.example.mail", 1);
        assertTrue(accounts.addAccountExplicitly(account, "pw", null));
        assertArrayEquals(new Account[]{account}, accounts.getAccountsByType("com.example.users"));
        attach("com.example.mail", 2);
        assertEquals(0, accounts.getAccountsByType("com.example.users").length);
    }

    /** The argument lists of this API level, reshaped by the handlers (AccountArgsAdapter leaves them as they are above 22). */
    @Test
    public void callsOfThisApiLevelReachMiniAccountManager() throws Exception {
        String type = "com.example.levels";
        Account mine = new Account("mine", type), theirs = new Account("theirs", type);
        attach("com.example.other", 3);
        // `theirs` is added by another package in user 3, through the 4-argument overload with an
        // empty visibility map.
        assertTrue(accounts.addAccountExplicitly(theirs, null, null, Collections.<String, Integer>emptyMap()));
        attach("com.example.mail", 3);
        assertTrue(accounts.addAccountExplicitly(mine, null, null));
        // `theirs` still exists in user 3 here. Even so, the per-package query for the mail app
        // returns only `mine`.
        assertArrayEquals(new Account[]{mine}, accounts.getAccountsByTypeForPackage(type, "com.example.mail"));
        // `getResult` blocks until the service answers. Removing `theirs` from the mail app's
        // context succeeds.
        assertTrue(accounts.removeAccount(theirs, null, null).getResult());
        assertArrayEquals(new Account[]{mine}, accounts.getAccountsByType(type));
        // hasFeatures, confirmCredentials(AsUser) and updateCredentials need the app's authenticator;
        // with none the error comes back through the wrapped response
        for (AccountManagerFuture<?> future : Arrays.asList(accounts.hasFeatures(mine, new String[]{"f"}, null, null),
                accounts.confirmCredentials(mine, null, null, null, null), accounts.updateCredentials(mine, "t", null, null, null, null))) {
            try {
                future.getResult();
                // Reached only if a future returns a result instead of the authenticator error.
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("no authenticator for " + type, e.getMessage());
            }
        }
    }

    @Test
    public void sharedAccountCallsAnswerWithTheirResults() throws Throwable {
        // `AccountManager`'s `mService` holds the installed proxy. Its handler is called with
        // `Method` objects from `SharedAccounts`.
        Object service = ReflectionHelpers.getField(RuntimeEnvironment.getApplication().getSystemService(Context.ACCOUNT_SERVICE), "mService");
        InvocationHandler hook = Proxy.getInvocationHandler(service);
        Account shared = new Account("s", "com.example.shared"), renamed = new Account("t", "com.example.shared");
        // Everything happens in user 6. After renaming "s" to "t", the returned array equals
        // `renamed`, since an `Account` compares by name and type.
        assertEquals(true, hook.invoke(service, SharedAccounts.class.getMethod("addSharedAccountAsUser", Account.class, int.class), new Object[]{shared, 6}));
        assertEquals(true, hook.invoke(service, SharedAccounts.class.getMethod("renameSharedAccountAsUser", Account.class, String.class, int.class), new Object[]{shared, "t", 6}));
        Method get = SharedAccounts.class.getMethod("getSharedAccountsAsUser", int.class);
        assertArrayEquals(new Account[]{renamed}, (Account[]) hook.invoke(service, get, new Object[]{6}));
        assertEquals(true, hook.invoke(service, SharedAccounts.class.getMethod("removeSharedAccountAsUser", Account.class, int.class), new Object[]{renamed, 6}));
        // After removal, the answer is an empty array rather than null.
        assertEquals(0, ((Account[]) hook.invoke(service, get, new Object[]{6})).length);
    }
}
