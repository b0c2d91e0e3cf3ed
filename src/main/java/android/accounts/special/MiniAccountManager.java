/*
 * Serves plugin account calls from in-memory maps: each container user has an insertion-ordered
 * map from Account to an Entry holding password, user data, cached auth tokens and the name before
 * the last rename, and each userId argument has its own list of shared accounts. Local calls read
 * and change these maps under the instance lock. Calls that need an authenticator find the service
 * the current plugin declares for the account type by parsing its metadata XML, bind it, and run
 * one call through a relay response. The relay unbinds, then forwards the result or error to the
 * caller's IAccountManagerResponse. getAuthToken caches what the authenticator returns, and
 * getAccountsByFeatures asks about one candidate per bind, in sequence.
 */
package android.accounts.special;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.IAccountManagerResponse;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.pm.PluginPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The container's account manager: accounts kept in memory per container user
 * (DockerClient.getMyUserId()), each remembering the plugin package that added it. Calls that need
 * an authenticator bind the plugin's own authenticator service and answer through the response.
 */
public class MiniAccountManager {
    /**
     * Namespace under which the android: attributes of the authenticator XML are read.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Created eagerly, so the whole process shares one set of maps.
     */
    private static final MiniAccountManager sInstance = new MiniAccountManager();

    /**
     * Per-account state. pkg is the plugin package current when the account was added,
     * previousName is set only by renameAccount, and setPassword empties authTokens.
     */
    private static class Entry {
        String pkg;
        String password;
        String previousName;
        final Map<String, String> userData = new HashMap<>();
        final Map<String, String> authTokens = new HashMap<>();
    }

    /**
     * Keyed by the container user id, not by the userId arguments; the inner maps are
     * LinkedHashMaps so listings follow insertion order. Every access in this class happens under
     * the instance lock.
     */
    private final Map<Integer, Map<Account, Entry>> accounts = new HashMap<>();
    /**
     * Keyed by the userId argument of the shared-account calls; addSharedAccountAsUser keeps each
     * account at most once per list.
     */
    private final Map<Integer, List<Account>> sharedAccounts = new HashMap<>();

    public static MiniAccountManager getInstance() {
        return sInstance;
    }

    /**
     * Creates the map on first use, so even a read leaves an empty map for the user. Callers must
     * hold the lock.
     */
    private Map<Account, Entry> userAccounts() {
        int userId = DockerClient.getMyUserId();
        Map<Account, Entry> map = accounts.get(userId);
        if (map == null) {
            map = new LinkedHashMap<>();
            accounts.put(userId, map);
        }
        return map;
    }

    /**
     * A null account and an unknown one both give null, so every getter and setter treats them
     * alike.
     */
    private Entry entry(Account account) {
        return account == null ? null : userAccounts().get(account);
    }

    /**
     * A null type or package matches anything; type is compared with Account.type, package with
     * the package recorded in the Entry, and the result keeps map order.
     */
    private Account[] filter(String type, String pkg) {
        List<Account> list = new ArrayList<>();
        for (Map.Entry<Account, Entry> e : userAccounts().entrySet()) {
            if ((type == null || type.equals(e.getKey().type)) && (pkg == null || pkg.equals(e.getValue().pkg))) {
                list.add(e.getKey());
            }
        }
        return list.toArray(new Account[0]);
    }

    /**
     * The userId and opPackageName arguments are not read: the current container user chooses the
     * map, and accounts of every package are returned.
     */
    public synchronized Account[] getAccountsAsUser(String type, int userId, String opPackageName) {
        return filter(type, null);
    }

    public synchronized Account[] getAccounts(String type, String opPackageName) {
        return filter(type, null);
    }

    /** The accounts the given plugin package added. */
    public synchronized Account[] getAccountsByTypeForPackage(String type, String packageName, String opPackageName) {
        return filter(type, packageName);
    }

    /**
     * Returns false without changes for null or for an account already present under
     * Account.equals (same name and type). Each extra is stored as its toString(): an int extra 5
     * is stored as "5", and a null value stays null.
     */
    public synchronized boolean addAccountExplicitly(Account account, String password, Bundle extras) {
        if (account == null || userAccounts().containsKey(account)) {
            return false;
        }
        Entry e = new Entry();
        e.pkg = DockerClient.getPackageName();
        e.password = password;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                e.userData.put(key, value == null ? null : value.toString());
            }
        }
        userAccounts().put(account, e);
        return true;
    }

    /**
     * Same as addAccountExplicitly; it takes the lock there.
     */
    public boolean addAccount(Account account, String password, Bundle extras) {
        return addAccountExplicitly(account, password, extras);
    }

    /**
     * False for null or an absent account; removing the entry drops its password, user data and
     * tokens with it.
     */
    public synchronized boolean removeAccountExplicitly(Account account) {
        return account != null && userAccounts().remove(account) != null;
    }

    /**
     * Answers at once through the response with KEY_BOOLEAN_RESULT; no authenticator is asked and
     * expectActivityLaunch is not read.
     */
    public void removeAccount(IAccountManagerResponse response, Account account, boolean expectActivityLaunch) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, removeAccountExplicitly(account));
        onResult(response, result);
    }

    /**
     * The map changes inside the synchronized block and the response is called after it, so the
     * lock is not held during the binder call.
     */
    public void renameAccount(IAccountManagerResponse response, Account account, String newName) {
        Account renamed = null;
        synchronized (this) {
            Entry e = entry(account);
            // Removing and re-putting moves the same Entry, with its password, data and tokens, to
            // the new key at the end of the order; previousName keeps the old name for
            // getPreviousName.
            if (e != null && newName != null) {
                renamed = new Account(newName, account.type);
                userAccounts().remove(account);
                userAccounts().put(renamed, e);
                e.previousName = account.name;
            }
        }
        // A null or unknown account and a null newName all end here with ERROR_CODE_BAD_ARGUMENTS.
        if (renamed == null) {
            onError(response, AccountManager.ERROR_CODE_BAD_ARGUMENTS, "no such account");
            return;
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, renamed.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, renamed.type);
        onResult(response, result);
    }

    public synchronized String getPreviousName(Account account) {
        Entry e = entry(account);
        return e == null ? null : e.previousName;
    }

    public synchronized String getPassword(Account account) {
        Entry e = entry(account);
        return e == null ? null : e.password;
    }

    /**
     * A new password, null included through clearPassword, drops every cached token of the
     * account, so the next getAuthToken goes to the authenticator.
     */
    public synchronized void setPassword(Account account, String password) {
        Entry e = entry(account);
        if (e != null) {
            e.password = password;
            e.authTokens.clear();
        }
    }

    public void clearPassword(Account account) {
        setPassword(account, null);
    }

    /**
     * A missing account or key both read as null.
     */
    public synchronized String getUserData(Account account, String key) {
        Entry e = entry(account);
        return e == null ? null : e.userData.get(key);
    }

    /**
     * Ignored for an unknown account; a null value is stored as a mapping to null.
     */
    public synchronized void setUserData(Account account, String key, String value) {
        Entry e = entry(account);
        if (e != null) {
            e.userData.put(key, value);
        }
    }

    /**
     * Reads the cache only; getAuthToken uses this before binding the authenticator.
     */
    public synchronized String peekAuthToken(Account account, String authTokenType) {
        Entry e = entry(account);
        return e == null ? null : e.authTokens.get(authTokenType);
    }

    public synchronized void setAuthToken(Account account, String authTokenType, String authToken) {
        Entry e = entry(account);
        if (e != null) {
            e.authTokens.put(authTokenType, authToken);
        }
    }

    /**
     * Searches every account of the given type for the current container user, not just one
     * account, and removes the matching token string from each account's map.
     */
    public synchronized void invalidateAuthToken(String accountType, String authToken) {
        for (Map.Entry<Account, Entry> e : userAccounts().entrySet()) {
            if (e.getKey().type.equals(accountType)) {
                e.getValue().authTokens.values().remove(authToken);
            }
        }
    }

    /**
     * True exactly when the account exists for the current container user; no authenticator is
     * consulted.
     */
    public synchronized boolean accountAuthenticated(Account account) {
        return entry(account) != null;
    }

    /** Grants are not kept: no call of the container asks the user before handing out a token. */
    public void updateAppPermission(Account account, String authTokenType, int uid, boolean value) {
    }

    /**
     * ArrayList.add always returns true, so the result is true exactly when the account was not
     * yet in the list.
     */
    public synchronized boolean addSharedAccountAsUser(Account account, int userId) {
        List<Account> list = shared(userId);
        return !list.contains(account) && list.add(account);
    }

    public synchronized Account[] getSharedAccountsAsUser(int userId) {
        return shared(userId).toArray(new Account[0]);
    }

    public synchronized boolean removeSharedAccountAsUser(Account account, int userId) {
        return shared(userId).remove(account);
    }

    /**
     * Replaces the account in place, keeping its position; false when it is not shared for that
     * user.
     */
    public synchronized boolean renameSharedAccountAsUser(Account account, String newName, int userId) {
        List<Account> list = shared(userId);
        int i = list.indexOf(account);
        if (i < 0) {
            return false;
        }
        list.set(i, new Account(newName, account.type));
        return true;
    }

    /**
     * Created on first use; callers hold the lock.
     */
    private List<Account> shared(int userId) {
        List<Account> list = sharedAccounts.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            sharedAccounts.put(userId, list);
        }
        return list;
    }

    /** The authenticators that the plugin running in this process declares. */
    public AuthenticatorDescription[] getAuthenticatorTypes(int userId) {
        // Re-parses the plugin's metadata on every call; userId is not read.
        return authenticators().keySet().toArray(new AuthenticatorDescription[0]);
    }

    /**
     * Reads the current plugin's package info with services and metadata. For each service that
     * has authenticator metadata, it builds one AuthenticatorDescription from the first
     * account-authenticator tag. Any exception is printed and the entries found so far are
     * returned, so failures give a partial or empty map instead of an error.
     */
    private Map<AuthenticatorDescription, ServiceInfo> authenticators() {
        Map<AuthenticatorDescription, ServiceInfo> found = new LinkedHashMap<>();
        try {
            PackageInfo info = PluginPackageManager.getInstance().getPackageInfo(DockerClient.getPackageName(),
                    PackageManager.GET_SERVICES | PackageManager.GET_META_DATA, DockerClient.getMyUserId());
            // A plugin with no services has no authenticators.
            if (info == null || info.services == null) {
                return found;
            }
            PackageManager pm = PluginApplication.getAppContext().getPackageManager();
            for (ServiceInfo si : info.services) {
                // Services without the authenticator metadata are skipped.
                XmlResourceParser parser = si.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
                if (parser == null) {
                    continue;
                }
                Resources res = pm.getResourcesForApplication(si.applicationInfo);
                int event;
                while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                    if (event == XmlResourceParser.START_TAG && AccountManager.AUTHENTICATOR_ATTRIBUTES_NAME.equals(parser.getName())) {
                        int typeId = parser.getAttributeResourceValue(ANDROID_NS, "accountType", 0);
                        // accountType may be a resource reference, resolved through the plugin's
                        // resources when the id is nonzero, or a literal string read directly
                        // otherwise.
                        String type = typeId != 0 ? res.getString(typeId) : parser.getAttributeValue(ANDROID_NS, "accountType");
                        found.put(new AuthenticatorDescription(type, si.packageName,
                                parser.getAttributeResourceValue(ANDROID_NS, "label", 0),
                                parser.getAttributeResourceValue(ANDROID_NS, "icon", 0),
                                parser.getAttributeResourceValue(ANDROID_NS, "smallIcon", 0),
                                parser.getAttributeResourceValue(ANDROID_NS, "accountPreferences", 0),
                                parser.getAttributeBooleanValue(ANDROID_NS, "customTokens", false)), si);
                        // Only the first authenticator tag of each service counts.
                        break;
                    }
                }
                parser.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /** One call made on the authenticator of an account type. */
    private interface AuthenticatorCall {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
    }

    /** Hook on the authenticator's result before it goes to the caller. */
    private interface ResultHandler {
        void onResult(Bundle result);
    }

    /**
     * When two services declare the same type, the later one in map order is used because the loop
     * keeps overwriting service. Each bind serves one call: the relay unbinds on result, on error,
     * or when the call throws.
     */
    private void bindAuthenticator(String accountType, final IAccountManagerResponse response, final AuthenticatorCall call, final ResultHandler handler) {
        ServiceInfo service = null;
        for (Map.Entry<AuthenticatorDescription, ServiceInfo> e : authenticators().entrySet()) {
            if (e.getKey().type.equals(accountType)) {
                service = e.getValue();
            }
        }
        // Without a matching authenticator the caller gets ERROR_CODE_BAD_ARGUMENTS and nothing is
        // bound.
        if (service == null) {
            onError(response, AccountManager.ERROR_CODE_BAD_ARGUMENTS, "no authenticator for " + accountType);
            return;
        }
        final Context context = PluginApplication.getAppContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Inside the relay, this would mean the relay itself, so the connection is
                // captured here for unbinding.
                final ServiceConnection connection = this;
                IAccountAuthenticatorResponse relay = new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle result) {
                        context.unbindService(connection);
                        // A null result skips the handler and goes straight to the caller.
                        if (handler != null && result != null) {
                            handler.onResult(result);
                        } else {
                            MiniAccountManager.onResult(response, result);
                        }
                    }

                    // Progress notices are ignored; only the final result or error ends the bind.
                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int code, String message) {
                        context.unbindService(connection);
                        MiniAccountManager.onError(response, code, message);
                    }
                };
                // A RemoteException from the call itself is reported as
                // ERROR_CODE_REMOTE_EXCEPTION after unbinding.
                try {
                    call.run(IAccountAuthenticator.Stub.asInterface(binder), relay);
                } catch (RemoteException e) {
                    context.unbindService(connection);
                    MiniAccountManager.onError(response, AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // Targets the plugin service explicitly, with the authenticator action set as well.
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setComponent(new ComponentName(service.packageName, service.name));
        // When binding fails, onServiceConnected never runs, so the error is reported here.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            onError(response, AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "cannot bind " + service.name);
        }
    }

    /**
     * The authenticator's bundle goes to the caller unchanged; nothing is added to the account
     * maps here, and expectActivityLaunch is not passed on.
     */
    public void addAccount(IAccountManagerResponse response, final String accountType, final String authTokenType,
                           final String[] requiredFeatures, boolean expectActivityLaunch, final Bundle options) {
        bindAuthenticator(accountType, response,
                (authenticator, r) -> authenticator.addAccount(r, accountType, authTokenType, requiredFeatures, options), null);
    }

    /**
     * account.type is read here, so account must be non-null.
     */
    public void confirmCredentials(IAccountManagerResponse response, final Account account, final Bundle options, boolean expectActivityLaunch) {
        bindAuthenticator(account.type, response,
                (authenticator, r) -> authenticator.confirmCredentials(r, account, options), null);
    }

    public void updateCredentials(IAccountManagerResponse response, final Account account, final String authTokenType,
                                  boolean expectActivityLaunch, final Bundle options) {
        bindAuthenticator(account.type, response,
                (authenticator, r) -> authenticator.updateCredentials(r, account, authTokenType, options), null);
    }

    public void editProperties(IAccountManagerResponse response, final String accountType, boolean expectActivityLaunch) {
        bindAuthenticator(accountType, response,
                (authenticator, r) -> authenticator.editProperties(r, accountType), null);
    }

    public void getAuthTokenLabel(IAccountManagerResponse response, String accountType, final String authTokenType) {
        bindAuthenticator(accountType, response,
                (authenticator, r) -> authenticator.getAuthTokenLabel(r, authTokenType), null);
    }

    /**
     * opPackageName is not read; the authenticator's boolean result is forwarded unchanged.
     */
    public void hasFeatures(IAccountManagerResponse response, final Account account, final String[] features, String opPackageName) {
        bindAuthenticator(account.type, response,
                (authenticator, r) -> authenticator.hasFeatures(r, account, features), null);
    }

    /** A cached token answers at once; otherwise the authenticator's token is kept and returned. */
    public void getAuthToken(final IAccountManagerResponse response, final Account account, final String authTokenType,
                             boolean notifyOnAuthFailure, boolean expectActivityLaunch, final Bundle options) {
        // A cached token answers without binding. Say type "t" holds token "x": the caller
        // receives the account's name and type plus "x".
        String token = peekAuthToken(account, authTokenType);
        if (token != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            onResult(response, result);
            return;
        }
        // The handler caches a returned token, then forwards the bundle; setAuthToken ignores an
        // account that does not exist here, so its token is not kept.
        bindAuthenticator(account.type, response,
                (authenticator, r) -> authenticator.getAuthToken(r, account, authTokenType, options), result -> {
            String newToken = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (newToken != null) {
                setAuthToken(account, authTokenType, newToken);
            }
            MiniAccountManager.onResult(response, result);
        });
    }

    /** Without features every account of the type answers; otherwise each is asked in turn. */
    public void getAccountsByFeatures(final IAccountManagerResponse response, String accountType, final String[] features, String opPackageName) {
        // The candidates are copied under the lock, so later account changes do not affect the
        // checks already started.
        final Account[] candidates;
        synchronized (this) {
            candidates = filter(accountType, null);
        }
        // With no features to test, or no candidates, the answer is immediate: every account of
        // the type, possibly an empty array.
        if (features == null || features.length == 0 || candidates.length == 0) {
            Bundle result = new Bundle();
            result.putParcelableArray(AccountManager.KEY_ACCOUNTS, candidates);
            onResult(response, result);
            return;
        }
        checkFeatures(response, accountType, features, candidates, 0, new ArrayList<Account>());
    }

    /**
     * Recursive chain: each step binds the authenticator for candidates[index], and its handler
     * adds the account when KEY_BOOLEAN_RESULT is true, then starts the next index. With three
     * candidates of which only the second qualifies, three binds run in turn and the answer holds
     * that one account. An error or null result at any step goes to the caller and ends the chain,
     * because the handler is not run.
     */
    private void checkFeatures(final IAccountManagerResponse response, final String accountType, final String[] features,
                               final Account[] candidates, final int index, final List<Account> matched) {
        if (index == candidates.length) {
            Bundle result = new Bundle();
            result.putParcelableArray(AccountManager.KEY_ACCOUNTS, matched.toArray(new Parcelable[0]));
            onResult(response, result);
            return;
        }
        bindAuthenticator(accountType, response,
                (authenticator, r) -> authenticator.hasFeatures(r, candidates[index], features), result -> {
            if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
                matched.add(candidates[index]);
            }
            checkFeatures(response, accountType, features, candidates, index + 1, matched);
        });
    }

    /**
     * A RemoteException from the caller's response is printed and swallowed, so an unreachable
     * caller never stops this side.
     */
    private static void onResult(IAccountManagerResponse response, Bundle result) {
        try {
            response.onResult(result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static void onError(IAccountManagerResponse response, int code, String message) {
        try {
            response.onError(code, message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
