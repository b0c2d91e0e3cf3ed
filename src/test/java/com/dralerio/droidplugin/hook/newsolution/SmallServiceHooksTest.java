/*
 * Exercises the input-method, graphics-stats and fingerprint hooks and BinderHook's dispatch rules
 * inside a plugin process. The nested Application registers recording fakes for those three
 * services before the base attach, so the hooks installed at process start wrap the fakes. Each
 * fake is a dynamic proxy that appends the method name and arguments to the static calls list and
 * returns a default. A test therefore reads what reached the service to see what a hook changed on
 * the way. The tests cover package rewriting, which of beforeInvoke and afterInvoke results win,
 * and pass-through when one hook or the whole HookFactory is disabled.
 */
package com.dralerio.droidplugin.hook.newsolution;

import static org.junit.Assert.*;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.ApplicationErrorReport;
import android.app.Application;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.content.Context;
import android.content.pm.UserInfo;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.fingerprint.IFingerprintService;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ServiceManager;
import android.util.Singleton;
import android.view.IGraphicsStats;
import android.view.inputmethod.EditorInfo;

import com.android.internal.view.IInputMethodManager;
import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.hook.HookFactory;
import com.dralerio.droidplugin.hook.MethodHook;
import com.dralerio.droidplugin.utils.CrashReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The input-method, graphics-stats and fingerprint hooks and the dispatch rules, through the hooks a plugin process installs at its start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmallServiceHooksTest.PluginProcessApp.class)
public class SmallServiceHooksTest {
    /**
     * The plugin package the hooks replace with the host package wherever they rewrite one.
     */
    static final String PLUGIN = "com.example.plugin";
    /** Every call the system services below received: method name, then its arguments. */
    static final List<Object[]> calls = new ArrayList<>();

    /** The manifest's Application in the stub process "<pkg>:Plugin1", over system services that record their calls. */
    public static class PluginProcessApp extends com.dralerio.droidplugin.hook.newsolution.PluginProcessApp {
        @Override
        protected void attachBaseContext(Context base) {
            // Registered before super.attachBaseContext so the fakes are already in ServiceManager
            // when the process installs its hooks during the base attach.
            ShadowServiceManager.addBinderService(Context.INPUT_METHOD_SERVICE, IInputMethodManager.class, service(IInputMethodManager.class));
            ShadowServiceManager.addBinderService("graphicsstats", IGraphicsStats.class, service(IGraphicsStats.class));
            ShadowServiceManager.addBinderService(Context.FINGERPRINT_SERVICE, IFingerprintService.class, service(IFingerprintService.class));
            super.attachBaseContext(base);
        }
    }

    static <T> T service(Class<T> type) {
        // One binder per fake, so every asBinder call on that fake returns the same object.
        Binder binder = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, args) -> {
            // Every call is recorded, asBinder included; args is null for a method that takes
            // none.
            calls.add(new Object[]{m.getName(), args});
            Class<?> r = m.getReturnType();
            // Defaults by return type: asBinder gives that binder, a List gives a new empty
            // ArrayList, and a non-void primitive gives its zero value read from a one-element
            // array (boolean gives false, int gives 0). Anything else, void included, gives null;
            // a null for a primitive would make the proxy throw.
            return m.getName().equals("asBinder") ? binder : r == List.class ? new ArrayList<>()
                    : r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        }));
    }

    /**
     * Returns the arguments of the first recorded call with that name and fails the test when
     * there is none, so tests clear calls first when an earlier call of the same name could match.
     */
    static Object[] argsOf(String method) {
        for (Object[] call : calls) {
            if (call[0].equals(method)) {
                return (Object[]) call[1];
            }
        }
        fail(method + " did not reach the service");
        return null;
    }

    Application app;
    IInputMethodManager imm;
    IGraphicsStats stats;

    @Before
    public void pluginProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // as InputMethodManager and the renderer find them
        imm = ReflectionHelpers.callStaticMethod(Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker"), "getService");
        // The binder cached in ServiceManager, wrapped as the renderer would wrap it.
        stats = IGraphicsStats.Stub.asInterface(ReflectionHelpers.<Map<String, IBinder>>getStaticField(ServiceManager.class, "sCache").get("graphicsstats"));
        // Cleared after the lookups so each test sees only the calls it makes.
        calls.clear();
    }

    @Test
    public void pluginPackageReachesServicesAsHostPackage() throws Exception {
        EditorInfo info = new EditorInfo();
        info.packageName = PLUGIN;
        // EditorInfo is argument 6 of this call; its packageName arrives at the service as the
        // host's.
        imm.startInputOrWindowGainedFocus(0, null, null, 0, 0, 0, info, null, null, 0, 0, null);
        assertEquals(app.getPackageName(), ((EditorInfo) argsOf("startInputOrWindowGainedFocus")[6]).packageName);

        stats.requestBufferForProcess(PLUGIN, null);
        // Here the package is argument 0, and it is rewritten the same way.
        assertEquals(app.getPackageName(), argsOf("requestBufferForProcess")[0]);

        // fingerprint: only the container app's own package is the host's
        DockerClient.getInstance().attach(PLUGIN, PLUGIN, 0, 10000);
        // mService is the service FingerprintManager calls, the one the hook wraps.
        IFingerprintService fingerprint = ReflectionHelpers.getField(app.getSystemService(FingerprintManager.class), "mService");
        // Cleared so the two checks below can index calls 0 and 1.
        calls.clear();
        fingerprint.hasEnrolledFingerprints(0, 0, PLUGIN);
        fingerprint.hasEnrolledFingerprints(0, 0, "com.example.other");
        // Argument 2 is the package: PLUGIN became the host's, while the other package passed
        // unchanged.
        assertEquals(app.getPackageName(), ((Object[]) calls.get(0)[1])[2]);
        assertEquals("com.example.other", ((Object[]) calls.get(1)[1])[2]);
    }

    @Test
    public void dispatchRules() throws Throwable {
        // beforeInvoke true skips the real call; the result it set is the answer
        IBinder real = stats.asBinder();
        // Nothing was recorded: the fake's asBinder never ran, yet the hook still returned a
        // binder.
        assertTrue(calls.isEmpty());
        assertSame(real, IGraphicsStats.Stub.asInterface(real).asBinder());

        // afterInvoke runs after a skip and its result wins
        IActivityManager am = (IActivityManager) ReflectionHelpers.<Singleton<?>>getStaticField(ActivityManager.class, "IActivityManagerSingleton").get();
        // id 0 and name "admin" are the hook's result, not what the service returned.
        UserInfo user = am.getCurrentUser();
        assertEquals(0, user.id);
        assertEquals("admin", user.name);

        // a null result set on a boolean method answers false
        IActivityTaskManager atm = (IActivityTaskManager) ReflectionHelpers.<Singleton<?>>getStaticField(ActivityTaskManager.class,
                "IActivityTaskManagerSingleton").get();
        // The hooked boolean method answers false instead of throwing when the hook's result is
        // null.
        assertFalse(atm.updateConfiguration(new Configuration()));

        // a null result set after the real call returned a value wins
        BinderHook hook = (BinderHook) Proxy.getInvocationHandler(imm);
        // Swaps in a one-off hook for this method in this BinderHook's map.
        hook.hookMap.put("getEnabledInputMethodSubtypeList", new MethodHook(app) {
            @Override
            protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) {
                // The fake returns an empty ArrayList for List methods, so the real call's result
                // is not null here.
                assertNotNull(invokeResult);
                result.setResult(null);
            }
        });
        assertNull(imm.getEnabledInputMethodSubtypeList(null, false, 0));
        // Confirms the real call did reach the service before the null result won.
        argsOf("getEnabledInputMethodSubtypeList");
    }

    @Test
    public void disabledHooksPassCallsThrough() throws Throwable {
        // A BinderHook over a fresh recording fake, with a hook registered but isEnabled returning
        // false.
        BinderHook off = new BinderHook(app, service(IGraphicsStats.class)) {
            @Override
            protected void registerHooks() {
                hookMap.put("requestBufferForProcess", new MethodHook.SdkVariantHook(context, 0));
            }

            @Override
            protected boolean isEnabled() {
                return false;
            }
        };
        ((IGraphicsStats) off.createProxy()).requestBufferForProcess(PLUGIN, null);
        // PLUGIN reaches the service unchanged, so the registered hook never ran.
        assertEquals(PLUGIN, argsOf("requestBufferForProcess")[0]);

        // a crash collected in this process (as the system's crash report hands it over) switches every hook off
        try {
            // A CrashInfo built from the exception, as the system's crash report carries it.
            CrashReporter.report(new ApplicationErrorReport.CrashInfo(new IllegalStateException("crash")));
            // That single report switches HookFactory off as a whole.
            assertFalse(HookFactory.getInstance().isHookEnable());
            calls.clear();
            EditorInfo info = new EditorInfo();
            info.packageName = PLUGIN;
            imm.startInputOrWindowGainedFocus(0, null, null, 0, 0, 0, info, null, null, 0, 0, null);
            // With hooks off, the input-method hook no longer rewrites the package.
            assertEquals(PLUGIN, ((EditorInfo) argsOf("startInputOrWindowGainedFocus")[6]).packageName);
        } finally {
            // HookFactory is a shared instance, so the switch is restored even if an assertion
            // above fails.
            HookFactory.getInstance().setHookEnable(true);
        }
    }
}
