/*
 * Intercepts calls made through an account manager binder interface and sends most of them to
 * MiniAccountManager by reflection instead. registerHooks maps each interface method name to one
 * hook object in the inherited methodHandlers table. Each hook's beforeInvoke logs the name, calls
 * the superclass and returns true. Its afterInvoke then builds an argument array, calls the
 * same-named MiniAccountManager method with explicit parameter types, and for some hooks stores
 * the return in the HookResult before calling super.afterInvoke. AccountArgsAdapter reshapes
 * arrays per API level and writes the virtual uid. AccountResponseCallback wraps a caller's
 * response object so MiniAccountManager can report back through a real IAccountManagerResponse.
 */
package com.dralerio.droidplugin.hook.newsolution;

import android.accounts.Account;
import android.accounts.IAccountManagerResponse;
import android.accounts.special.MiniAccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.UserHandle;

import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.hook.MethodHook;
import com.dralerio.droidplugin.hook.MethodHook.HookResult;
import com.dralerio.droidplugin.hook.handle.HandleHook;
import com.dralerio.droidplugin.pm.PluginPackageManager;
import com.dralerio.helper.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lanrovex.DockerUserHelper;
import lanrovex.ReflectionHelper;

/**
 * Wraps one account manager interface instance. The binder is read from it once, at construction,
 * and asBinder calls are answered with that binder.
 */
final class AccountManagerHook extends BinderHook {
    /**
     * Tag shared by every hook's log line; the nested static hooks reach it through the outer
     * class.
     */
    private static final String logTag = "AccountManagerHook";
    /**
     * Set once in the constructor from base.asBinder(); AsBinderHook returns it as the call
     * result.
     */
    private final IBinder binder;

    /**
     * Forwards account manager responses to the wrapped object by reflection.
     */
    private static class AccountResponseCallback extends IAccountManagerResponse.Stub {
        /**
         * The caller's original response object. It is held as a plain Object and only reached
         * through ReflectionHelper by method name, so it need not be of a known type.
         */
        private final Object target;

        public AccountResponseCallback(Object target) {
            this.target = target;
        }

        @Override
        public void onResult(Bundle result) {
            // Any failure to find or run the target's onResult is only printed; nothing is
            // rethrown, so this binder callback always returns normally.
            try {
                ReflectionHelper.invoke(target, "onResult", new Object[]{result});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int code, String message) {
            try {
                // The int code is autoboxed into the Object array. Failures are printed and
                // swallowed, as in onResult.
                ReflectionHelper.invoke(target, "onError", new Object[]{code, message});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static helpers only. A caller must use the array that adjustArgs returns, because some
     * branches replace the array with a new and longer one.
     */
    private static class AccountArgsAdapter {
        // Reshapes call arguments to the signatures expected on older platform versions.
        static Object[] adjustArgs(Method method, Object[] args) {
            // patchVirtualUid writes into the caller's array in place and returns it, so args and
            // newArgs are the same array until one of the branches below builds a new one.
            Object[] newArgs = patchVirtualUid(method, args);
            // On API 22 exactly, each listed name gets one trailing null appended. For example,
            // getAccounts called with [type] becomes [type, null].
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (method.getName().equalsIgnoreCase("getAccounts")
                        || method.getName().equalsIgnoreCase("getAccountsForPackage")
                        || method.getName().equalsIgnoreCase("getAccountsByTypeForPackage")
                        || method.getName().equalsIgnoreCase("getAccountsAsUser")
                        || method.getName().equalsIgnoreCase("hasFeatures")
                        || method.getName().equalsIgnoreCase("getAccountsByFeatures")
                        ) {
                    // The copy keeps every original element at its index, and the extra last slot
                    // is set to null.
                    Object[] newArgs2 = new Object[newArgs.length + 1];
                    System.arraycopy(newArgs, 0, newArgs2, 0, newArgs.length);
                    newArgs2[newArgs2.length - 1] = null;
                    newArgs = newArgs2;
                } else if (method.getName().equalsIgnoreCase("getAccountsForPackage")) {
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Below API 21 the same six names get the same trailing null. Three further names
                // are rebuilt below with their own layouts.
                if (method.getName().equalsIgnoreCase("getAccounts")
                        || method.getName().equalsIgnoreCase("getAccountsForPackage")
                        || method.getName().equalsIgnoreCase("getAccountsByTypeForPackage")
                        || method.getName().equalsIgnoreCase("getAccountsAsUser")
                        || method.getName().equalsIgnoreCase("hasFeatures")
                        || method.getName().equalsIgnoreCase("getAccountsByFeatures")
                        ) {
                    Object[] newArgs2 = new Object[newArgs.length + 1];
                    System.arraycopy(newArgs, 0, newArgs2, 0, newArgs.length);
                    newArgs2[newArgs2.length - 1] = null;
                    newArgs = newArgs2;
                } else if (method.getName().equalsIgnoreCase("removeAccountAsUser")) {
                    // removeAccountAsUser: [response, account, userId] becomes [response, account,
                    // false, userId]. At least three input elements are needed, and the new array
                    // is one longer than the input.
                    Object[] newArgs2 = new Object[newArgs.length + 1];
                    newArgs2[0] = newArgs[0];
                    newArgs2[1] = newArgs[1];
                    newArgs2[2] = false;
                    newArgs2[3] = newArgs[2];
                    newArgs = newArgs2;
                } else if (method.getName().equalsIgnoreCase("removeAccount")) {
                    // removeAccount: [response, account] becomes [response, account, false]. If
                    // the input had three elements, the new array has four and index 3 stays null.
                    Object[] newArgs2 = new Object[newArgs.length + 1];
                    newArgs2[0] = newArgs[0];
                    newArgs2[1] = newArgs[1];
                    newArgs2[2] = false;
                    newArgs = newArgs2;
                } else if (method.getName().equalsIgnoreCase("getAuthenticatorTypes")) {
                    // Only index 0 is filled, with the calling process's user id. Every other slot
                    // stays null, so an empty input gives [myUserId] and a one-element input gives
                    // [myUserId, null].
                    Object[] newArgs2 = new Object[newArgs.length + 1];
                    newArgs2[0] = UserHandle.myUserId();
                    newArgs = newArgs2;
                }
            }
            // On API 21 and on API 23 and up, only the uid patch has been applied and the array is
            // returned unchanged in shape.
            return newArgs;
        }

        /**
         * From API 18 on, this replaces the uid slot with DockerClient.getVirtualUid(): index 1
         * for getAccountsForPackage and index 2 for updateAppPermission. Below API 18, or for any
         * other name, the array is left as it is. The array must be long enough to hold that
         * index.
         */
        private static Object[] patchVirtualUid(Method method, Object[] args) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (method.getName().equalsIgnoreCase("getAccountsForPackage")) {
                    args[1] = DockerClient.getVirtualUid();//<!-- arg=1 -->
                } else if (method.getName().equalsIgnoreCase("updateAppPermission")) {
                    args[2] = DockerClient.getVirtualUid();//<!-- arg=2 -->
                }
            }
            return args;
        }
    }

    /**
     * base must be non-null, since asBinder is called on it right after the superclass has been
     * set up.
     */
    AccountManagerHook(Context hostContext, IInterface base) {
        super(hostContext, base);
        binder = base.asBinder();
    }

    /**
     * Non-static inner class so that it can read the outer binder field. It answers entirely in
     * beforeInvoke and does not override afterInvoke.
     */
    private class AsBinderHook extends MethodHook {

        public AsBinderHook(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) {
            result.setResult(binder);
            return true;
        }
    }

    /**
     * Handles getAccountsAsUser. It sends the call to MiniAccountManager.getAccountsAsUser(String,
     * int, String) and stores what comes back as the call result.
     */
    private static class GetAccountsAsUserHook extends HandleHook {

        public GetAccountsAsUserHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // The superclass's boolean return is discarded, and true is returned whatever it
            // decided. This logging-and-true pattern is repeated by every HandleHook in this file;
            // the redirection itself happens in afterInvoke.
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // On API 22, and below API 21, adjustArgs appends a null for this name. For example,
            // [type, userId] becomes [type, userId, null], which is already three long, so the
            // rebuild below is skipped and null goes in the package slot.
            args = AccountArgsAdapter.adjustArgs(method, args);
            Object[] newArgs = args;
            // A two-element array gets the client's package name at index 2. For example, [type,
            // userId] becomes [type, userId, packageName]. At least two elements are needed.
            if (newArgs.length < 3) {
                newArgs = new Object[]{
                        newArgs[0], //<!-- arg=0 -->
                        newArgs[1], //<!-- arg=1 -->
                        DockerClient.getPackageName(), //<!-- arg=2 -->
                };
            }
            Object ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "getAccountsAsUser",
                    new Class[]{String.class, int.class, String.class},
                    newArgs);
            // The MiniAccountManager return value is stored as the call result and is also passed
            // to the superclass as its invokeResult.
            result.setResult(ret);
            // The superclass receives the adjusted args, not the original array, together with the
            // MiniAccountManager return.
            super.afterInvoke(who, method, args, ret, result);
        }
    }

    /**
     * Handles getAccounts through MiniAccountManager.getAccounts(String, String), where the second
     * String is filled with a package name when the caller did not supply one.
     */
    private static class GetAccountsHook extends HandleHook {

        public GetAccountsHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // The null-append in adjustArgs covers this name on API 22 and below API 21. There,
            // [type] becomes [type, null] and no package name is added.
            args = AccountArgsAdapter.adjustArgs(method, args);
            Object[] newArgs = args;
            // Zero or one element triggers the rebuild. For example, [type] becomes [type,
            // packageName]. An empty array cannot be rebuilt, because index 0 is read.
            if (newArgs.length <= 1) {
                newArgs = new Object[]{
                        newArgs[0], //<!-- arg=0 -->
                        DockerClient.getPackageName(), //<!-- arg=1 -->
                };
            }
            Object ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "getAccounts",
                    new Class[]{String.class, String.class},
                    newArgs);
            result.setResult(ret);
            super.afterInvoke(who, method, args, ret, result);
        }
    }

    /**
     * Handles getAccountsByTypeForPackage through the three-String overload on MiniAccountManager,
     * storing its return as the call result.
     */
    private static class GetAccountsByTypeForPackageHook extends HandleHook {

        public GetAccountsByTypeForPackageHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method   method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // adjustArgs appends a null for this name on API 22 and below API 21. A two-element
            // call therefore reaches the typed call as [a, b, null] on those levels, but as [a, b,
            // packageName] elsewhere.
            args = AccountArgsAdapter.adjustArgs(method, args);
            Object[] newArgs = args;
            // Fewer than three elements: the package name fills index 2. The first two elements
            // must exist.
            if (newArgs.length < 3) {
                newArgs = new Object[]{
                        newArgs[0], //<!-- arg=0 -->
                        newArgs[1], //<!-- arg=1 -->
                        DockerClient.getPackageName(), //<!-- arg=2 -->
                };
            }
            Object ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "getAccountsByTypeForPackage",
                    new Class[]{String.class, String.class, String.class},
                    newArgs);
            result.setResult(ret);
            super.afterInvoke(who, method, args, ret, result);
        }
    }

    /**
     * Handles getPassword. The incoming arguments go unchanged to the (Account) overload, and its
     * return becomes the call result.
     */
    private static class GetPasswordHook extends HandleHook {

        public GetPasswordHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Object ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "getPassword",
                    new Class[]{Account.class},
                    args);
            result.setResult(ret);
            super.afterInvoke(who, method, args, ret, result);
        }
    }

    /**
     * Handles getAccountsByFeatures. It has no return value to store; any answer is expected
     * through the wrapped response object.
     */
    private static class GetAccountsByFeaturesHook extends HandleHook {

        public GetAccountsByFeaturesHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // The null-append applies here on API 22 and below API 21. A three-element call
            // becomes four there, skips the rebuild below, and passes null as the package.
            args = AccountArgsAdapter.adjustArgs(method, args);
            Object[] newArgs = args;
            // At this point newArgs and args are the same array, so the wrap at index 0 is visible
            // through both and reaches the superclass too.
            args[0] = new AccountResponseCallback(args[0]);
            // Three or fewer elements: the array is rebuilt with the package name at index 3. For
            // example, [callback, type, features] becomes [callback, type, features, packageName].
            // Three elements are required.
            if (args.length <= 3) {
                newArgs = new Object[]{
                        args[0],//  <!-- arg=0 -->
                        args[1], //<!-- arg=1 -->
                        args[2],// <!-- arg=2 -->
                        DockerClient.getPackageName(),// <!-- arg=3 -->
                };
            }
            // The return value is discarded and no result is set. The superclass receives the
            // original invokeResult.
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "getAccountsByFeatures",
                    new Class[]{IAccountManagerResponse.class, String.class, String[].class, String.class},
                    newArgs);
            super.afterInvoke(who, method, args, invokeResult, result);
        }

    }

    /**
     * A MethodHook rather than a HandleHook, and registered only on API 26 and up. It maps the
     * call onto MiniAccountManager.addAccountExplicitly with three parameter types.
     */
    private class AddAccountExplicitlyWithVisibilityHook extends MethodHook {

        public AddAccountExplicitlyWithVisibilityHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // The superclass return is ignored and true is returned, as in the HandleHook classes.
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            //addAccountExplicitly(Account account, String password, Bundle extras)
            Object[] newArgs = args;
            Object ret;
            // Only an array of exactly four elements is trimmed, by dropping index 3. Any other
            // count is passed as it is; the typed call takes its first three.
            if (args.length == 4) {
                newArgs = new Object[]{
                        args[0],//<!-- arg=0 -->
                        args[1],//<!-- arg=1 -->
                        args[2]//<!-- arg=2 -->
                };
            }
            // The Account, String, Bundle signature matches the first three incoming elements.
            ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "addAccountExplicitly",
                    new Class[]{Account.class, String.class, Bundle.class},
                    newArgs);
            // The MiniAccountManager return is stored as the call result and also handed to the
            // superclass as its invokeResult.
            result.setResult(ret);
            super.afterInvoke(who, method, args, ret, result);

        }
    }

    /**
     * Handles addAccount, choosing at call time between MiniAccountManager and the real service.
     * Only the MiniAccountManager path can change the arguments.
     */
    private static class AddAccountHook extends HandleHook {
        public AddAccountHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // Stays null unless the MiniAccountManager branch runs, which returns early after
            // storing it.
            Object ret = null;
            // The call reaches MiniAccountManager only when the package manager mode is 1 and the
            // current user id counts as a docker user. In every other case the real service takes
            // it.
            if (PluginPackageManager.getInstance().getMode() == 1) {
                if (DockerUserHelper.isDockerUser(DockerClient.getMyUserId())) {
                    // androidAccount may replace args[0] in place with a callback wrapper. The
                    // superclass call just after it then sees the wrapped object.
                    ret = androidAccount(who, method, args);
                    result.setResult(ret);
                    super.afterInvoke(who, method, args, ret, result);
                    return;
                }
            }
            // When it is not forwarded, the call goes to the phone's account service, which answers
            // through the caller's response.
            invokeResult = method.invoke(who, args);
            // On this path the stored result is null, while the real call's return value is what
            // the superclass receives.
            result.setResult(null);
            super.afterInvoke(who, method, args, invokeResult, result);
        }

        /**
         * Picks the overload by array length. Three elements go to (Account, String, Bundle)
         * untouched. Any other length is treated as the six-element response form, for example
         * [response, type, tokenType, features, expectActivity, options], with the response at
         * index 0 wrapped first.
         */
        private Object androidAccount(Object who, Method method, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            Object ret;
            Class[] params = null;
            if (args.length == 3) {
                params = new Class[]{Account.class, String.class, Bundle.class};
                ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                        "addAccount", params,
                        args);
            } else {
                // This writes into the caller's own array, not a copy.
                args[0] = new AccountResponseCallback(args[0]);
                params = new Class[]{IAccountManagerResponse.class, String.class, String.class, String[].class, boolean.class, Bundle.class};
                ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                        "addAccount", params,
                        args);
            }
            return ret;
        }
    }

    /**
     * Handles addAccountExplicitly. The arguments go through unchanged, and the MiniAccountManager
     * return becomes the call result.
     */
    private static class AddAccountExplicitlyHook extends HandleHook {
        public AddAccountExplicitlyHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // The return is stored as the result and also passed to the superclass as its
            // invokeResult.
            Object ret = androidAccount(who, method, args);
            result.setResult(ret);
            super.afterInvoke(who, method, args, ret, result);
        }

        /**
         * Only args is used. The array must match (Account, String, Bundle) for the typed call.
         */
        private static Object androidAccount(Object who, Method method, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            Class[] params = new Class[]{Account.class, String.class, Bundle.class};
            return ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "addAccountExplicitly", params,
                    args);
        }
    }

    /**
     * Handles setPassword by forwarding (Account, String) to MiniAccountManager, with the
     * arguments passed as received.
     */
    private static class SetPasswordHook extends HandleHook {

        public SetPasswordHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // No value is stored in result here. The superclass receives the original invokeResult.
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "setPassword",
                    new Class[]{Account.class, String.class},
                    args);
            super.afterInvoke(who, method, args, invokeResult, result);
        }
    }

    /**
     * Handles clearPassword through the (Account) overload. The return is discarded, so result is
     * not set, and the superclass gets the original invokeResult.
     */
    private static class ClearPasswordHook extends HandleHook {

        public ClearPasswordHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // The arguments are passed as received; the first must be the Account.
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "clearPassword",
                    new Class[]{Account.class},
                    args);
            super.afterInvoke(who, method, args, invokeResult, result);
        }
    }

    /**
     * Handles getUserData through (Account, String). The return is both stored as the result and
     * given to the superclass.
     */
    private static class GetUserDataHook extends HandleHook {
        public GetUserDataHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Object ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "getUserData",
                    new Class[]{Account.class, String.class},
                    args);
            result.setResult(ret);
            super.afterInvoke(who, method, args, ret, result);
        }
    }

    /**
     * Handles setUserData through (Account, String, String). Nothing is stored in result, and the
     * superclass gets the original invokeResult.
     */
    private static class SetUserDataHook extends HandleHook {
        public SetUserDataHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "setUserData",
                    new Class[]{Account.class, String.class, String.class},
                    args);
            super.afterInvoke(who, method, args, invokeResult, result);
        }
    }

    /**
     * Handles peekAuthToken through (Account, String), storing the MiniAccountManager return as
     * the call result.
     */
    private static class PeekAuthTokenHook extends HandleHook {

        public PeekAuthTokenHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Object ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "peekAuthToken",
                    new Class[]{Account.class, String.class},
                    args);
            result.setResult(ret);
            super.afterInvoke(who, method, args, ret, result);
        }
    }

    /**
     * Handles setAuthToken through (Account, String, String). The return is discarded, and the
     * superclass receives the original invokeResult.
     */
    private static class SetAuthTokenHook extends HandleHook {

        public SetAuthTokenHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "setAuthToken",
                    new Class[]{Account.class, String.class, String.class},
                    args);
            super.afterInvoke(who, method, args, invokeResult, result);
        }
    }

    /**
     * Handles getPreviousName through the (Account) overload, storing and forwarding its return.
     */
    private static class GetPreviousNameHook extends HandleHook {

        public GetPreviousNameHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method   method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Object ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "getPreviousName",
                    new Class[]{Account.class},
                    args);
            result.setResult(ret);
            super.afterInvoke(who, method, args, ret, result);
        }
    }

    /**
     * One class is used for two names: registerHooks installs separate instances of it for
     * removeAccount and removeAccountAsUser.
     */
    private static class RemoveAccountHook extends HandleHook {

        public RemoveAccountHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Object ret = null;
            // adjustArgs only rebuilds removeAccount below API 21. From API 22 AccountManager calls
            // removeAccountAsUser, whose trailing user id the typed call leaves out.
            Object[] newArgs = AccountArgsAdapter.adjustArgs(method, args);
            // The wrap is done after adjusting, so index 0 holds the response in both the original
            // and the rebuilt layouts.
            newArgs[0] = new AccountResponseCallback(newArgs[0]);

            // For example, below API 21 removeAccount [response, account] is adjusted to
            // [response, account, false], then wrapped to [callback, account, false] for this
            // signature.
            Class[] params = new Class[]{IAccountManagerResponse.class, Account.class, Boolean.TYPE};
            ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "removeAccount", params,
                    newArgs);
            result.setResult(ret);
            // The superclass receives the adjusted and wrapped newArgs rather than the caller's
            // original array.
            super.afterInvoke(who, method, newArgs, ret, result);
        }
    }

    /**
     * Handles removeAccountExplicitly through the (Account) overload. Its return is both the
     * stored result and the superclass's invokeResult.
     */
    private static class RemoveAccountExplicitlyHook extends HandleHook {

        public RemoveAccountExplicitlyHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] params = new Class[]{Account.class};
            Object ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "removeAccountExplicitly", params,
                    args);
            result.setResult(ret);
            super.afterInvoke(who, method, args, ret, result);
        }
    }

    /**
     * Handles invalidateAuthToken through (String, String). Nothing is stored in result.
     */
    private static class InvalidateAuthTokenHook extends HandleHook {

        public InvalidateAuthTokenHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "invalidateAuthToken",
                    new Class[]{String.class, String.class},
                    args);
            super.afterInvoke(who, method, args, invokeResult, result);
        }
    }

    /**
     * Handles confirmCredentials. The response at index 0 is wrapped in the caller's own array, so
     * the superclass sees the wrapper.
     */
    private static class ConfirmCredentialsHook extends HandleHook {

        public ConfirmCredentialsHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            args[0] = new AccountResponseCallback(args[0]);
            // The typed signature is (response, Account, Bundle, boolean). The return is discarded
            // and result is left unset.
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "confirmCredentials",
                    new Class[]{IAccountManagerResponse.class, Account.class, Bundle.class, boolean.class},
                    args);
            super.afterInvoke(who, method, args, invokeResult, result);
        }

    }

    /**
     * Handles confirmCredentialsAsUser by calling the plain confirmCredentials signature on
     * MiniAccountManager.
     */
    private static class ConfirmCredentialsAsUserHook extends HandleHook {

        public ConfirmCredentialsAsUserHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // A copy of the same length is made, so the wrap below leaves the caller's args
            // untouched; the superclass receives the unwrapped original.
            Object[] newArgs = new Object[args.length];
            System.arraycopy(args, 0, newArgs, 0, newArgs.length);
            newArgs[0] = new AccountResponseCallback(newArgs[0]);
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "confirmCredentials",
                    new Class[]{IAccountManagerResponse.class, Account.class, Bundle.class, boolean.class},
                    newArgs);
            super.afterInvoke(who, method, args, invokeResult, result);
        }
    }

    /**
     * Handles getAuthToken. The response at index 0 is wrapped in place, and the six-type
     * signature (response, Account, String, boolean, boolean, Bundle) is used. No result is
     * stored.
     */
    private static class GetAuthTokenHook extends HandleHook {

        public GetAuthTokenHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            args[0] = new AccountResponseCallback(args[0]);
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(),
                    "getAuthToken",
                    new Class[]{IAccountManagerResponse.class, Account.class, String.class, boolean.class, boolean.class, Bundle.class},
                    args);
            super.afterInvoke(who, method, args, invokeResult, result);
        }


    }

    /**
     * Handles addSharedAccountAsUser. The return is stored as the result, but the superclass is
     * given the original invokeResult rather than that return.
     */
    private static class AddSharedAccountHook extends HandleHook {

        public AddSharedAccountHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // The arguments go through unchanged as (Account, int).
            Object ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(), "addSharedAccountAsUser", new Class[]{Account.class, int.class},
                    args);
            result.setResult(ret);
            super.afterInvoke(who, method, args, invokeResult, result);
        }
    }

    /**
     * Handles getSharedAccountsAsUser. The single incoming element is used as the int user id. The
     * return is stored, and the superclass gets the original invokeResult.
     */
    private static class GetSharedAccountsHook extends HandleHook {

        public GetSharedAccountsHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Object ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(), "getSharedAccountsAsUser", new Class[]{int.class},
                    args);
            result.setResult(ret);
            super.afterInvoke(who, method, args, invokeResult, result);
        }
    }

    /**
     * Handles removeSharedAccountAsUser through (Account, int). It stores the return, while the
     * superclass gets the original invokeResult.
     */
    private static class RemoveSharedAccountHook extends HandleHook {

        public RemoveSharedAccountHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Object ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(), "removeSharedAccountAsUser", new Class[]{Account.class, int.class},
                    args);
            result.setResult(ret);
            super.afterInvoke(who, method, args, invokeResult, result);
        }
    }

    /**
     * Handles accountAuthenticated through the (Account) overload on MiniAccountManager.
     */
    private static class AccountAuthenticatedHook extends HandleHook {

        public AccountAuthenticatedHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Object ret = null;
            // The returned value is stored as the call result and is also handed to the superclass
            // as its invokeResult.
            ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(), "accountAuthenticated", new Class[]{Account.class},
                    args);
            result.setResult(ret);
            super.afterInvoke(who, method, args, ret, result);
        }
    }

    /**
     * Handles getAuthTokenLabel. The response at index 0 is wrapped in place before the (response,
     * String, String) call. Nothing is stored in result.
     */
    private static class GetAuthTokenLabelHook extends HandleHook {

        public GetAuthTokenLabelHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            args[0] = new AccountResponseCallback(args[0]);
            Class[] params = new Class[]{IAccountManagerResponse.class, String.class, String.class};
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(), "getAuthTokenLabel", params,
                    args);
            super.afterInvoke(who, method, args, invokeResult, result);
        }
    }

    /**
     * Handles getAuthenticatorTypes through an (int) parameter list.
     */
    private static class GetAuthenticatorTypesHook extends HandleHook {

        public GetAuthenticatorTypesHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // Below API 21 this rebuilds the array with the current user id at index 0. On other
            // levels the incoming array is used as it is, and its first element must be the int.
            Object[] newArgs = AccountArgsAdapter.adjustArgs(method, args);
            Object ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(), "getAuthenticatorTypes", new Class[]{int.class},
                    newArgs);
            result.setResult(ret);
            // The superclass receives the adjusted array and the MiniAccountManager return.
            super.afterInvoke(who, method, newArgs, ret, result);
        }
    }

    /**
     * Handles hasFeatures. The answer goes through the wrapped response; no result is stored.
     */
    private static class HasFeaturesHook extends HandleHook {

        public HasFeaturesHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // On API 22, and below API 21, a null is appended. For example, [response, account,
            // features, pkg] grows to five elements, so the check below rebuilds it from the first
            // three plus the client's package name.
            Object[] newArgs = AccountArgsAdapter.adjustArgs(method, args);
            newArgs[0] = new AccountResponseCallback(newArgs[0]);
            Object[] callArgs = newArgs;
            // Arrays of any other length than four are rebuilt with the package name at index 3. For
            // example, [response, account, features] becomes [response, account, features,
            // packageName]. At least three elements are needed.
            if (newArgs.length != 4) {
                callArgs = new Object[]{newArgs[0], newArgs[1], newArgs[2], DockerClient.getPackageName()};
            }
            Class[] params = new Class[]{IAccountManagerResponse.class, Account.class, String[].class, String.class};
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(), "hasFeatures", params,
                    callArgs);
            // The superclass gets newArgs, with the callback at index 0, not callArgs.
            super.afterInvoke(who, method, newArgs, invokeResult, result);
        }
    }

    /**
     * Handles updateAppPermission through the (Account, String, int, boolean) overload. Nothing is
     * stored in result.
     */
    private static class UpdateAppPermissionHook extends HandleHook {

        public UpdateAppPermissionHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // adjustArgs puts the client's virtual uid into the uid slot at index 2.
            Object[] newArgs = AccountArgsAdapter.adjustArgs(method, args);
            // From API 18 on, the int slot holds the virtual uid written by adjustArgs. Below API
            // 18 it keeps the caller's value.
            Class[] params = new Class[]{Account.class, String.class, int.class, boolean.class};
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(), "updateAppPermission", params,
                    newArgs);
            super.afterInvoke(who, method, newArgs, invokeResult, result);
        }
    }

    /**
     * Handles updateCredentials. The response at index 0 is wrapped in place, and (response,
     * Account, String, boolean, Bundle) is used. No result is set.
     */
    private static class UpdateCredentialsHook extends HandleHook {

        public UpdateCredentialsHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            args[0] = new AccountResponseCallback(args[0]);
            Class[] params = new Class[]{IAccountManagerResponse.class, Account.class, String.class, boolean.class, Bundle.class};
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(), "updateCredentials", params,
                    args);
            super.afterInvoke(who, method, args, invokeResult, result);
        }
    }

    /**
     * Handles editProperties. The response at index 0 is wrapped in place before the (response,
     * String, boolean) call. The superclass gets the original invokeResult.
     */
    private static class EditPropertiesHook extends HandleHook {

        public EditPropertiesHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            args[0] = new AccountResponseCallback(args[0]);
            Class[] params = new Class[]{IAccountManagerResponse.class, String.class, boolean.class};
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(), "editProperties", params,
                    args);
            super.afterInvoke(who, method, args, invokeResult, result);
        }
    }

    @Override
    protected void registerHooks() {
        methodHandlers.put("asBinder", new AsBinderHook(hostContext));
        methodHandlers.put("getAccountsAsUser", new GetAccountsAsUserHook(hostContext));
        methodHandlers.put("getAccounts", new GetAccountsHook(hostContext));
        methodHandlers.put("getAccountsByTypeForPackage", new GetAccountsByTypeForPackageHook(hostContext));
        methodHandlers.put("addAccount", new AddAccountHook(hostContext));
        methodHandlers.put("addAccountExplicitly", new AddAccountExplicitlyHook(hostContext));
        methodHandlers.put("clearPassword", new ClearPasswordHook(hostContext));
        methodHandlers.put("confirmCredentials", new ConfirmCredentialsHook(hostContext));
        methodHandlers.put("confirmCredentialsAsUser", new ConfirmCredentialsAsUserHook(hostContext));
        methodHandlers.put("editProperties", new EditPropertiesHook(hostContext));
        methodHandlers.put("getAuthToken", new GetAuthTokenHook(hostContext));
        methodHandlers.put("getAuthenticatorTypes", new GetAuthenticatorTypesHook(hostContext));
        methodHandlers.put("getPassword", new GetPasswordHook(hostContext));
        methodHandlers.put("getPreviousName", new GetPreviousNameHook(hostContext));
        methodHandlers.put("getUserData", new GetUserDataHook(hostContext));
        methodHandlers.put("hasFeatures", new HasFeaturesHook(hostContext));
        methodHandlers.put("invalidateAuthToken", new InvalidateAuthTokenHook(hostContext));
        methodHandlers.put("peekAuthToken", new PeekAuthTokenHook(hostContext));
        methodHandlers.put("removeAccount", new RemoveAccountHook(hostContext));
        // A second RemoveAccountHook instance, so both removal names share one argument-reshaping
        // path.
        methodHandlers.put("removeAccountAsUser", new RemoveAccountHook(hostContext));
        methodHandlers.put("removeAccountExplicitly", new RemoveAccountExplicitlyHook(hostContext));
        methodHandlers.put("setAuthToken", new SetAuthTokenHook(hostContext));
        methodHandlers.put("setPassword", new SetPasswordHook(hostContext));
        methodHandlers.put("setUserData", new SetUserDataHook(hostContext));
        methodHandlers.put("updateCredentials", new UpdateCredentialsHook(hostContext));
        methodHandlers.put("updateAppPermission", new UpdateAppPermissionHook(hostContext));
        methodHandlers.put("getAuthTokenLabel", new GetAuthTokenLabelHook(hostContext));
        methodHandlers.put("accountAuthenticated", new AccountAuthenticatedHook(hostContext));
        methodHandlers.put("addSharedAccountAsUser", new AddSharedAccountHook(hostContext));
        methodHandlers.put("getSharedAccountsAsUser", new GetSharedAccountsHook(hostContext));
        methodHandlers.put("removeSharedAccountAsUser", new RemoveSharedAccountHook(hostContext));
        methodHandlers.put("renameAccount", new RenameAccountHook(hostContext));
        methodHandlers.put("renameSharedAccountAsUser", new RenameSharedAccountHook(hostContext));
        methodHandlers.put("getAccountsByFeatures", new GetAccountsByFeaturesHook(hostContext));

        // Registered only on API 26 and up. On lower levels no handler is entered under this name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            methodHandlers.put("addAccountExplicitlyWithVisibility", new AddAccountExplicitlyWithVisibilityHook(hostContext));
        }
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * Handles renameSharedAccountAsUser. It stores the MiniAccountManager return as the result,
     * while the superclass receives the original invokeResult.
     */
    private static class RenameSharedAccountHook extends HandleHook {

        public RenameSharedAccountHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // The arguments go through unchanged as (Account, String, int).
            Object ret = ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(), "renameSharedAccountAsUser", new Class[]{Account.class, String.class, int.class},
                    args);
            result.setResult(ret);
            super.afterInvoke(who, method, args, invokeResult, result);
        }
    }

    /**
     * Handles renameAccount. The response at index 0 is wrapped in place, and (response, Account,
     * String) is used. Nothing is stored in result, and the superclass sees the wrapped args.
     */
    private static class RenameAccountHook extends HandleHook {

        public RenameAccountHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(logTag, "method.name:" + method.getName());
            super.beforeInvoke(who, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            args[0] = new AccountResponseCallback(args[0]);
            Class[] paramsType = new Class[]{IAccountManagerResponse.class, Account.class, String.class};
            ReflectionHelper.invokeWithTypes(MiniAccountManager.getInstance(), "renameAccount", paramsType,
                    args);
            super.afterInvoke(who, method, args, invokeResult, result);


        }
    }
}
