/*
 * Intercepts calls on a user-manager binder interface and reroutes them to the MiniUserManager
 * singleton, reaching each of its methods by name through ReflectionHelper. registerHooks binds
 * every intercepted method name to one handler object. AsBinderHook answers asBinder with the
 * binder captured in the constructor. Each other handler logs in beforeInvoke; its afterInvoke
 * runs the base handler's afterInvoke, then forwards the same argument array to the
 * MiniUserManager method of the same name and, for most methods that return a value, stores that
 * value as the hook result. The two restriction setters first pass their arguments through
 * RestrictionArgs, and getUserIcon turns a file descriptor into a bitmap on API 22 and below.
 */
package com.dralerio.droidplugin.hook.newsolution;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.special.MiniUserManager;

import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.hook.MethodHook;
import com.dralerio.droidplugin.hook.MethodHook.HookResult;
import com.dralerio.droidplugin.hook.handle.BaseMethodHandler;
import com.dralerio.droidplugin.utils.StreamUtils;
import com.dralerio.helper.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lanrovex.ReflectionHelper;

/**
 * Binder hook whose only state beyond its base class is the wrapped service's binder. isEnabled is
 * fixed at true, and registerHooks fills the inherited handler table with one entry for each
 * intercepted method name.
 */
final class UserManagerHook extends BinderHook {
    /**
     * Log tag used by every handler's beforeInvoke, so all intercepted calls on this service show
     * up under one tag, each followed by the method name.
     */
    private static final String TAG = "UserManagerHook";
    /**
     * Binder of the service given to the constructor, kept so AsBinderHook can return it without
     * calling into the service again.
     */
    private final IBinder binder;

    /**
     * service must be non-null, because asBinder is called on it at once. The binder is read only
     * here and the field is final, so it never changes afterwards.
     */
    UserManagerHook(Context context, IInterface service) {
        super(context, service);
        this.binder = service.asBinder();
    }


    /**
     * No condition is checked: the hook reports itself enabled on every API level and in every
     * configuration.
     */
    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * Keys are the exact interface method names, so a call is routed by its name alone, whatever
     * its argument list. The 35 names registered here are all distinct, so no put overwrites an
     * earlier entry. Each handler receives the hook's context when it is created here.
     */
    @Override
    protected void registerHooks() {
        // asBinder is the one entry answered locally from the stored binder; every other entry
        // forwards to MiniUserManager.
        this.sHookFactories.put("asBinder", new AsBinderHook(this.mContext));
        // createUser and getApplicationRestrictions are the two entries whose handlers look up
        // their target with an explicit parameter-type list instead of by name and arguments
        // alone.
        this.sHookFactories.put("createUser", new CreateUserHook(this.mContext));
        this.sHookFactories.put("getApplicationRestrictions", new GetApplicationRestrictionsHook(this.mContext));
        this.sHookFactories.put("getUserInfo", new GetUserInfoHook(this.mContext));
        this.sHookFactories.put("getUserRestrictions", new GetUserRestrictionsHook(this.mContext));
        this.sHookFactories.put("hasUserRestriction", new HasUserRestrictionHook(this.mContext));
        // The key setUserRestriction is served by SetUserRestrictionsHook. That handler and the
        // one for setSystemControlledUserRestriction are the only two that rewrite arguments
        // through RestrictionArgs.
        this.sHookFactories.put("setUserRestriction", new SetUserRestrictionsHook(this.mContext));
        this.sHookFactories.put("getProfileParent", new GetProfileParentHook(this.mContext));
        this.sHookFactories.put("getCredentialOwnerProfile", new GetCredentialOwnerProfileHook(this.mContext));
        this.sHookFactories.put("createProfileForUser", new CreateProfileForUserHook(this.mContext));
        this.sHookFactories.put("setUserEnabled", new SetUserEnabledHook(this.mContext));
        this.sHookFactories.put("removeUser", new RemoveUserHook(this.mContext));
        this.sHookFactories.put("setUserName", new SetUserNameHook(this.mContext));
        this.sHookFactories.put("setUserIcon", new SetUserIconHook(this.mContext));
        // getUserIcon is the only entry whose forwarded result is transformed before it is stored,
        // and only on API 22 and below.
        this.sHookFactories.put("getUserIcon", new GetUserIconHook(this.mContext));
        this.sHookFactories.put("getUsers", new GetUsersHook(this.mContext));
        this.sHookFactories.put("getProfiles", new GetProfilesHook(this.mContext));
        this.sHookFactories.put("canAddMoreManagedProfiles", new CanAddMoreManagedProfilesHook(this.mContext));
        this.sHookFactories.put("getUserCreationTime", new GetUserCreationTimeHook(this.mContext));
        this.sHookFactories.put("isRestricted", new IsRestrictedHook(this.mContext));
        this.sHookFactories.put("getUserSerialNumber", new GetUserSerialNumberHook(this.mContext));
        this.sHookFactories.put("getUserHandle", new GetUserHandleHook(this.mContext));
        this.sHookFactories.put("setSystemControlledUserRestriction", new SetSystemControlledUserRestrictionHook(this.mContext));
        this.sHookFactories.put("setApplicationRestrictions", new SetApplicationRestrictionsHook(this.mContext));
        this.sHookFactories.put("getApplicationRestrictionsForUser", new GetApplicationRestrictionsForUserHook(this.mContext));
        this.sHookFactories.put("removeRestrictions", new RemoveRestrictionsHook(this.mContext));
        this.sHookFactories.put("setDefaultGuestRestrictions", new SetDefaultGuestRestrictionsHook(this.mContext));
        this.sHookFactories.put("getDefaultGuestRestrictions", new GetDefaultGuestRestrictionsHook(this.mContext));
        this.sHookFactories.put("markGuestForDeletion", new MarkGuestForDeletionHook(this.mContext));
        this.sHookFactories.put("setRestrictionsChallenge", new SetRestrictionsChallengeHook(this.mContext));
        this.sHookFactories.put("checkRestrictionsChallenge", new CheckRestrictionsChallengeHook(this.mContext));
        this.sHookFactories.put("hasRestrictionsChallenge", new HasRestrictionsChallengeHook(this.mContext));
        this.sHookFactories.put("setGuestEnabled", new SetGuestEnabledHook(this.mContext));
        this.sHookFactories.put("isGuestEnabled", new IsGuestEnabledHook(this.mContext));
        this.sHookFactories.put("wipeUser", new WipeUserHook(this.mContext));
    }

    /**
     * Argument rewrite shared by the two restriction setter handlers. It is static, holds no state
     * and changes the caller's array in place.
     */
    private static class RestrictionArgs {
        /**
         * Applies the virtual-uid rewrite and returns the array it was given, not a copy, so
         * callers that reassign args still hold the same object.
         */
        static Object[] adjustArgs(Method method, Object[] args) {
            return fixVirtualUid(method, args);
        }

        // On API 22 and below, the third argument of these calls is replaced with the virtual uid.
        private static Object[] fixVirtualUid(Method method, Object[] args) {
            // Both conditions must hold: API 22 or lower, and a method name equal to one of the
            // two setter names with case ignored. Example: on API 22, setUserRestriction with args
            // {a, b, c} leaves the array as {a, b, DockerClient.getVirtualUid()}. On API 23, or
            // for any other name, it stays {a, b, c}. The array needs at least three slots or this
            // assignment throws ArrayIndexOutOfBoundsException.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && (method.getName().equalsIgnoreCase("setUserRestriction") || method.getName().equalsIgnoreCase("setSystemControlledUserRestriction"))) {
                // The write goes into the original array, so any other holder of args sees the new
                // value too, not only the returned reference.
                args[2] = DockerClient.getVirtualUid();
            }
            return args;
        }
    }

    /**
     * Extends MethodHook rather than BaseMethodHandler. It is the only non-static handler here,
     * because it reads the outer instance's binder field.
     */
    private class AsBinderHook extends MethodHook {
        AsBinderHook(Context context) {
            super(context);
        }

        /**
         * Stores the binder as the result and returns true without logging and without calling the
         * base beforeInvoke. Marked final, so no subclass can change this answer.
         */
        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) {
            // The field is read at call time, so each call returns the binder captured when this
            // UserManagerHook was constructed.
            result.setResult(UserManagerHook.this.binder);
            return true;
        }
    }

    /**
     * Forwards getDefaultGuestRestrictions to MiniUserManager and stores the value it returns. The
     * shape shown here is shared by every BaseMethodHandler subclass below; they differ only in
     * the target name, any argument rewrite or explicit signature, and whether the returned value
     * is stored.
     */
    private static class GetDefaultGuestRestrictionsHook extends BaseMethodHandler {
        public GetDefaultGuestRestrictionsHook(Context context) {
            super(context);
        }

        /**
         * Logs the method name, runs the base beforeInvoke for its side effects, then returns true
         * whatever the base returned. The base's own return value therefore never reaches whoever
         * calls this handler.
         */
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        /**
         * The base afterInvoke runs first, so anything it stores in result is overwritten by the
         * setResult below. Reflection failures, such as a missing method or an exception thrown
         * inside the target, propagate as the checked exceptions this method declares.
         */
        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            // The full args array is passed unchanged. The reflective call only succeeds if
            // MiniUserManager has a method of this name that accepts the arguments the intercepted
            // call received.
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(), "getDefaultGuestRestrictions", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards getApplicationRestrictionsForUser by name with the caller's arguments and stores
     * whatever comes back, null included.
     */
    private static class GetApplicationRestrictionsForUserHook extends BaseMethodHandler {
        public GetApplicationRestrictionsForUserHook(Context context) {
            super(context);
        }

        /**
         * Nothing in args is read or changed here; the arguments only reach MiniUserManager in
         * afterInvoke.
         */
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        /**
         * Unlike the getApplicationRestrictions handler, this one finds its target by name alone,
         * with no explicit parameter types.
         */
        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"getApplicationRestrictionsForUser", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards setApplicationRestrictions. The reflective call's return value is discarded and
     * result is not touched here, so the hook result is whatever the base afterInvoke left in it.
     */
    private static class SetApplicationRestrictionsHook extends BaseMethodHandler {
        public SetApplicationRestrictionsHook(Context context) {
            super(context);
        }

        /**
         * The base beforeInvoke still runs even though its return value is ignored, so any
         * bookkeeping it does happens on every call.
         */
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            // Runs only after the base afterInvoke, so the base sees the call before
            // MiniUserManager receives the same arguments.
            ReflectionHelper.invoke(MiniUserManager.getInstance(), "setApplicationRestrictions", args);
        }
    }

    /**
     * Forwards setSystemControlledUserRestriction after the shared RestrictionArgs rewrite. Like
     * the other setters, it stores no result.
     */
    private static class SetSystemControlledUserRestrictionHook extends BaseMethodHandler {
        public SetSystemControlledUserRestrictionHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            // args is adjusted only after the base afterInvoke has run. The base therefore sees
            // the caller's original third argument, while MiniUserManager sees the rewritten one
            // on API 22 and below. On API 23 and up the arguments pass through unchanged.
            args = RestrictionArgs.adjustArgs(method, args);
            ReflectionHelper.invoke(MiniUserManager.getInstance(),"setSystemControlledUserRestriction", args);
        }
    }

    /**
     * Forwards setDefaultGuestRestrictions by name with the incoming arguments and leaves the hook
     * result as the base handler set it.
     */
    private static class SetDefaultGuestRestrictionsHook extends BaseMethodHandler {
        public SetDefaultGuestRestrictionsHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            // Any value this call returns is dropped; only its side effect in MiniUserManager
            // counts.
            ReflectionHelper.invoke(MiniUserManager.getInstance(),"setDefaultGuestRestrictions", args);
        }
    }

    /**
     * Forwards getUserIcon. On API 22 and below it turns the descriptor it receives into a Bitmap
     * before storing it; on later levels the reflective result is stored as received.
     */
    private static class GetUserIconHook extends BaseMethodHandler {
        public GetUserIconHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            // Held in an Object so the same variable can carry either the descriptor or the
            // decoded bitmap.
            Object icon = ReflectionHelper.invoke(MiniUserManager.getInstance(),"getUserIcon", args);
            // On API 22 and below the icon comes back as a file descriptor and is decoded to a bitmap
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The cast expects the reflective call to have returned a ParcelFileDescriptor or
                // null on these API levels; any other type throws ClassCastException here.
                ParcelFileDescriptor descriptor = (ParcelFileDescriptor)icon;
                // A null descriptor skips decoding, so null is stored as the result.
                if (descriptor != null) {
                    // BitmapFactory.decodeFileDescriptor returns null when the data cannot be
                    // decoded, and that null becomes the stored result.
                    icon = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
                    // Closed right after decoding, since only the bitmap is passed on and the
                    // descriptor is not used again in this method.
                    StreamUtils.closeQuietly(descriptor);
                }
            }

            // On API 23 and up this is the unconverted value from MiniUserManager.
            result.setResult(icon);
        }
    }

    /**
     * Forwards setUserIcon with the arguments unchanged on every API level and sets no result.
     */
    private static class SetUserIconHook extends BaseMethodHandler {
        public SetUserIconHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            // The arguments reach MiniUserManager exactly as the intercepted call supplied them;
            // no conversion happens on either side of this call.
            ReflectionHelper.invoke(MiniUserManager.getInstance(),"setUserIcon", args);
        }
    }

    /**
     * Forwards setUserName by name. Whatever the call returns is dropped, and result is left as
     * the base handler set it.
     */
    private static class SetUserNameHook extends BaseMethodHandler {
        public SetUserNameHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            ReflectionHelper.invoke(MiniUserManager.getInstance(),"setUserName", args);
        }
    }

    /**
     * Forwards removeUser and stores its value, so the caller sees MiniUserManager's answer rather
     * than anything the base handler produced.
     */
    private static class RemoveUserHook extends BaseMethodHandler {
        public RemoveUserHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            // A primitive return value, such as a boolean, arrives boxed, because the reflective
            // helper's return is assigned to Object.
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"removeUser", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards setUserEnabled and stores no result, following the same setter pattern as
     * setUserName.
     */
    private static class SetUserEnabledHook extends BaseMethodHandler {
        public SetUserEnabledHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            ReflectionHelper.invoke(MiniUserManager.getInstance(),"setUserEnabled", args);
        }
    }

    /**
     * Forwards createProfileForUser by name, passing every incoming argument, and stores the
     * returned value.
     */
    private static class CreateProfileForUserHook extends BaseMethodHandler {
        public CreateProfileForUserHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            // Found by name and arguments only, unlike createUser, whose handler fixes the
            // signature explicitly.
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"createProfileForUser", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards getCredentialOwnerProfile and stores the value it returns, replacing anything the
     * base afterInvoke put in result.
     */
    private static class GetCredentialOwnerProfileHook extends BaseMethodHandler {
        public GetCredentialOwnerProfileHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            // If MiniUserManager returns a primitive, it is stored here in its boxed form.
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"getCredentialOwnerProfile", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards getProfileParent with the caller's arguments and stores its value, null included.
     */
    private static class GetProfileParentHook extends BaseMethodHandler {
        public GetProfileParentHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"getProfileParent", args);
            result.setResult(value);
        }
    }

    /**
     * Serves the setUserRestriction key. It runs RestrictionArgs on the arguments before
     * forwarding and stores no result.
     */
    private static class SetUserRestrictionsHook extends BaseMethodHandler {
        public SetUserRestrictionsHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            // Reassigning args does not copy the array. The rewritten third slot is also what any
            // other code sharing this array reads afterwards.
            args = RestrictionArgs.adjustArgs(method, args);
            ReflectionHelper.invoke(MiniUserManager.getInstance(),"setUserRestriction", args);
        }
    }

    /**
     * Forwards hasUserRestriction and stores the answer, which arrives boxed if the target returns
     * a primitive boolean.
     */
    private static class HasUserRestrictionHook extends BaseMethodHandler {
        public HasUserRestrictionHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"hasUserRestriction", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards getUserRestrictions by name with the caller's arguments and stores whatever
     * MiniUserManager returns.
     */
    private static class GetUserRestrictionsHook extends BaseMethodHandler {
        public GetUserRestrictionsHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"getUserRestrictions", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards getUserInfo and stores the returned object, so the caller receives
     * MiniUserManager's value, not the wrapped service's.
     */
    private static class GetUserInfoHook extends BaseMethodHandler {
        public GetUserInfoHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"getUserInfo", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards getApplicationRestrictions through an explicit single-String signature and stores
     * the result.
     */
    private static class GetApplicationRestrictionsHook extends BaseMethodHandler {
        public GetApplicationRestrictionsHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            // The target is looked up with the parameter list (String), so the lookup is pinned to
            // that exact signature rather than inferred from the runtime classes of args. args
            // must then hold exactly one value assignable to String.
            Object value = ReflectionHelper.invokeWithTypes(MiniUserManager.getInstance(),"getApplicationRestrictions", new Class[]{String.class}, args);
            result.setResult(value);
        }
    }

    /**
     * Forwards createUser through a fixed (String, int) signature and stores the value it returns.
     */
    private static class CreateUserHook extends BaseMethodHandler {
        public CreateUserHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            // Integer.TYPE names the primitive int, so the lookup matches a parameter declared as
            // int; the boxed Integer in args is unboxed when the method is invoked. Example: args
            // {"x", 7} selects createUser(String, int) and passes 7 as an int.
            Object value = ReflectionHelper.invokeWithTypes(MiniUserManager.getInstance(),"createUser", new Class[]{String.class, Integer.TYPE}, args);
            result.setResult(value);
        }
    }

    /**
     * Forwards getUserHandle and stores the value it returns, boxed if primitive.
     */
    private static class GetUserHandleHook extends BaseMethodHandler {
        public GetUserHandleHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"getUserHandle", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards getUserSerialNumber with the caller's arguments and stores the result as received.
     */
    private static class GetUserSerialNumberHook extends BaseMethodHandler {
        public GetUserSerialNumberHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"getUserSerialNumber", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards isRestricted and stores the answer. A null from the target would be stored as null.
     */
    private static class IsRestrictedHook extends BaseMethodHandler {
        public IsRestrictedHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"isRestricted", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards getUserCreationTime and stores its value; a primitive long return comes back as a
     * Long.
     */
    private static class GetUserCreationTimeHook extends BaseMethodHandler {
        public GetUserCreationTimeHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"getUserCreationTime", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards canAddMoreManagedProfiles by name with every incoming argument and stores the boxed
     * answer.
     */
    private static class CanAddMoreManagedProfilesHook extends BaseMethodHandler {
        public CanAddMoreManagedProfilesHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"canAddMoreManagedProfiles", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards getProfiles and stores the returned value without inspecting or filtering it.
     */
    private static class GetProfilesHook extends BaseMethodHandler {
        public GetProfilesHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"getProfiles", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards getUsers and stores the returned value exactly as MiniUserManager produced it.
     */
    private static class GetUsersHook extends BaseMethodHandler {
        public GetUsersHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"getUsers", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards hasRestrictionsChallenge and stores the answer.
     */
    private static class HasRestrictionsChallengeHook extends BaseMethodHandler {
        public HasRestrictionsChallengeHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"hasRestrictionsChallenge", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards checkRestrictionsChallenge with the caller's arguments and stores the value it
     * returns.
     */
    private static class CheckRestrictionsChallengeHook extends BaseMethodHandler {
        public CheckRestrictionsChallengeHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"checkRestrictionsChallenge", args);
            result.setResult(value);
        }
    }

    /**
     * Although its name marks it as a setter, this handler stores the forwarded call's return
     * value, unlike most other set handlers here.
     */
    private static class SetRestrictionsChallengeHook extends BaseMethodHandler {
        public SetRestrictionsChallengeHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            // Because setResult follows, the caller gets MiniUserManager's return value in place
            // of anything the base handler set.
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"setRestrictionsChallenge", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards markGuestForDeletion and stores the returned value for the caller.
     */
    private static class MarkGuestForDeletionHook extends BaseMethodHandler {
        public MarkGuestForDeletionHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"markGuestForDeletion", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards removeRestrictions and stores no result, so the hook result is left to the base
     * handler.
     */
    private static class RemoveRestrictionsHook extends BaseMethodHandler {
        public RemoveRestrictionsHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            ReflectionHelper.invoke(MiniUserManager.getInstance(),"removeRestrictions", args);
        }
    }

    /**
     * Forwards setGuestEnabled by name and drops any return value.
     */
    private static class SetGuestEnabledHook extends BaseMethodHandler {
        public SetGuestEnabledHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            ReflectionHelper.invoke(MiniUserManager.getInstance(),"setGuestEnabled", args);
        }
    }

    /**
     * Forwards isGuestEnabled and stores its boxed answer, so the setGuestEnabled and
     * isGuestEnabled pair both reach the same MiniUserManager singleton.
     */
    private static class IsGuestEnabledHook extends BaseMethodHandler {
        public IsGuestEnabledHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            Object value = ReflectionHelper.invoke(MiniUserManager.getInstance(),"isGuestEnabled", args);
            result.setResult(value);
        }
    }

    /**
     * Forwards wipeUser and stores no result, so the hook result stays as the base afterInvoke
     * left it.
     */
    private static class WipeUserHook extends BaseMethodHandler {
        public WipeUserHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            Log.i(UserManagerHook.TAG, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args, result);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, invokeResult, result);
            // The call takes effect only through MiniUserManager; any value it returns is
            // discarded.
            ReflectionHelper.invoke(MiniUserManager.getInstance(), "wipeUser", args);
        }
    }
}
