/*
 * Routes this process's system-service calls through BinderHook proxies. install first swaps
 * proxies into the framework's static singletons (ActivityManager, ActivityTaskManager,
 * ActivityClient). Then, for each named service, it wraps the ServiceManager binder so
 * Stub.asInterface yields the proxy, and also patches an already-created manager's mService. Every
 * hook passes through create, which yields null when the hook is disabled, and through unwrap,
 * which peels a proxy installed earlier back to the real service. Each step catches and logs its
 * own failures, so one missing class or field does not stop the rest.
 */
package com.dralerio.droidplugin.hook.newsolution;

import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ServiceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Singleton;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/**
 * Builds every hook (most are package-private) and puts each proxy where the framework caches
 * the service: the ActivityManager / ActivityTaskManager singletons, ActivityClient's controller,
 * ServiceManager's binder cache (its binder answers queryLocalInterface with the proxy), the
 * application context's manager and the input-method service cache.
 */
public final class ServiceHookInstaller {
    private static final String TAG = "ServiceHookInstaller";

    private ServiceHookInstaller() {
    }

    /** Hooked proxy of a content provider, by authority (or provider name). */
    public static IInterface createHookedService(Context context, String name, IInterface base) {
        // The contacts authority gets its own hook class; any other name, such as a third-party
        // authority, gets the generic provider hook.
        IInterface hooked = create(ContactsContract.AUTHORITY.equals(name)
                ? new ContactsProviderHook(context, name, base) : new ContentProviderHook(context, name, base));
        // A disabled hook yields null from create, so the caller then keeps using the unhooked
        // interface.
        return hooked != null ? hooked : base;
    }

    /** Installs every system-service hook of this process. */
    public static void install(Context context) {
        // From API 26 the ActivityManager singleton lives in
        // ActivityManager.IActivityManagerSingleton; older releases keep it in
        // ActivityManagerNative.gDefault, so exactly one of the two is patched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hookSingleton("android.app.ActivityManager", "IActivityManagerSingleton", "getService", b -> new ActivityManagerHook(context, b));
        } else {
            hookSingleton("android.app.ActivityManagerNative", "gDefault", "getDefault", b -> new ActivityManagerHook(context, b));
        }
        // Activity-task calls have their own service only from API 29, so that singleton is
        // patched only from there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hookSingleton("android.app.ActivityTaskManager", "IActivityTaskManagerSingleton", "getService",
                    b -> new ActivityTaskManagerHook(context, b));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hookActivityClientController(context);
        }
        hookService(context, Context.ACCOUNT_SERVICE, "android.accounts.IAccountManager", b -> new AccountManagerHook(context, b));
        hookService(context, Context.USER_SERVICE, "android.os.IUserManager", b -> new UserManagerHook(context, b));
        hookService(context, Context.FINGERPRINT_SERVICE, "android.hardware.fingerprint.IFingerprintService",
                b -> new FingerprintManagerHook(context, b));
        hookService(context, "graphicsstats", "android.view.IGraphicsStats", b -> new GraphicsStatsHook(context, b));
        // The proxy is kept because on API 34 and later the input-method manager is also read from
        // a separate static cache, which is patched just below.
        IInterface imm = hookService(context, Context.INPUT_METHOD_SERVICE, "com.android.internal.view.IInputMethodManager",
                b -> new InputMethodManagerHook(context, b));
        if (imm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            setField(null, "android.view.inputmethod.IInputMethodManagerGlobalInvoker", "sServiceCache", imm);
        }
        // vendor (Meizu) service: hooked only where it exists
        hookService(context, "flyme_permission", "meizu.security.IFlymePermissionService", b -> new IntentOperationHook(context, b));
    }

    private static IInterface create(BinderHook hook) {
        // isEnabled is asked before any proxy is built; a null result makes every caller leave the
        // framework field untouched.
        return hook.isEnabled() ? hook.createProxy() : null;
    }

    /** A proxy installed earlier gives back the real service, so hooks are never stacked. */
    private static IInterface unwrap(IInterface service) {
        // Only a java.lang.reflect.Proxy whose handler is a BinderHook counts as an earlier hook;
        // any other interface, or null, is returned as it is.
        if (service != null && Proxy.isProxyClass(service.getClass())
                && Proxy.getInvocationHandler(service) instanceof BinderHook) {
            return ((BinderHook) Proxy.getInvocationHandler(service)).base;
        }
        return service;
    }

    /** The service as its static getter hands it out (which fills the singleton; a test host's shadow answers without it). */
    private static void hookSingleton(String className, String fieldName, String getterName,
                                      Function<IInterface, BinderHook> factory) {
        try {
            Class<?> owner = Class.forName(className);
            Field field = owner.getDeclaredField(fieldName);
            field.setAccessible(true);
            // The Singleton object is read before the getter runs; the getter fills its mInstance,
            // so the real service comes from the getter's return and is then replaced in that same
            // object.
            Singleton<?> singleton = (Singleton<?>) field.get(null);
            Method getter = owner.getDeclaredMethod(getterName);
            getter.setAccessible(true);
            // Thanks to unwrap, running install a second time wraps the real service, not the
            // proxy from the first run.
            IInterface base = unwrap((IInterface) getter.invoke(null));
            IInterface proxy = base != null ? create(factory.apply(base)) : null;
            if (proxy != null) {
                // mInstance is declared on android.util.Singleton itself, so the field is looked
                // up on that class rather than on the subclass the framework stores.
                setField(singleton, Singleton.class.getName(), "mInstance", proxy);
            }
        } catch (Throwable e) {
            // Any failure, including a class or field absent on this release, ends only this hook;
            // install goes on with the next one.
            Log.e(TAG, "hook " + className + " failed", e);
        }
    }

    /** From 31 the activity calls (finish, getCallingPackage...) go through IActivityClientController. */
    private static void hookActivityClientController(Context context) {
        try {
            Method get = ActivityClient.class.getDeclaredMethod("getActivityClientController");
            get.setAccessible(true);
            IInterface base = unwrap((IInterface) get.invoke(null));
            IInterface proxy = base != null ? create(new ActivityTaskManagerHook(context, base)) : null;
            if (proxy != null) {
                // The controller is installed through ActivityClient's own setter instead of a
                // field write.
                ActivityClient.setActivityClientController((IActivityClientController) proxy);
            }
        } catch (Throwable e) {
            Log.e(TAG, "hook activity client failed", e);
        }
    }

    private static IInterface hookService(Context context, String name, String interfaceName,
                                          Function<IInterface, BinderHook> factory) {
        try {
            // A null binder means the service is not registered on this device; nothing is hooked
            // and null is returned.
            IBinder binder = ServiceManager.getService(name);
            if (binder == null) {
                return null;
            }
            // The AIDL stub class is the interface name plus "$Stub", e.g.
            // android.os.IUserManager$Stub; its asInterface turns the raw binder into the
            // interface.
            Class<?> stub = Class.forName(interfaceName + "$Stub");
            IInterface base = unwrap((IInterface) stub.getMethod("asInterface", IBinder.class).invoke(null, binder));
            IInterface proxy = base != null ? create(factory.apply(base)) : null;
            if (proxy == null) {
                return null;
            }
            // The real binder is captured before the cache entry is replaced, so forwarded calls
            // reach the service rather than the wrapper.
            IBinder real = base.asBinder();
            Field cache = ServiceManager.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<String, IBinder>) cache.get(null)).put(name, (IBinder) Proxy.newProxyInstance(
                    IBinder.class.getClassLoader(), new Class[]{IBinder.class}, (p, m, args) -> {
                        // Stub.asInterface asks the binder for a local interface first, so
                        // answering with the proxy makes every later lookup of this name through
                        // the cache return the hooked interface.
                        if ("queryLocalInterface".equals(m.getName())) {
                            return proxy;
                        }
                        try {
                            // Every other IBinder call, such as transact or linkToDeath, goes to
                            // the real binder.
                            return m.invoke(real, args);
                        } catch (InvocationTargetException e) {
                            // Reflection wraps whatever the real binder threw; rethrowing the
                            // cause lets callers see the original exception, such as a
                            // RemoteException.
                            throw e.getCause();
                        }
                    }));
            try {
                // A manager created before install already holds the real interface in mService,
                // so that field is replaced too; setField searches only the manager's exact class
                // and just logs when the field is declared elsewhere.
                Object manager = context.getSystemService(name);
                if (manager != null) {
                    setField(manager, manager.getClass().getName(), "mService", proxy);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "no manager for " + name);
            }
            return proxy;
        } catch (Throwable e) {
            Log.e(TAG, "hook " + name + " failed", e);
            return null;
        }
    }

    private static void setField(Object target, String className, String fieldName, Object value) {
        try {
            // getDeclaredField searches only the named class, not its superclasses; a null target
            // means a static field.
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "no " + className + "." + fieldName);
        }
    }
}
