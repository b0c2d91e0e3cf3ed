/*
 * Once install() swaps it into the ActivityThread, each lifecycle call goes to the original
 * Instrumentation, and the optional StubInjector is told before or after it with the current
 * container user. Activities created from stub intents are remembered in a weak map from
 * newActivity until destroy. Only those activities get their real intent restored and have their
 * create, start, resume, first frame and destroy reported to PluginPackageManager. The last
 * resumed activity is kept for other callers, such as the share-login redirect.
 */
package com.dralerio.droidplugin.hook.handle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.core.PluginContextHolder;
import com.dralerio.droidplugin.pm.PluginPackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.WeakHashMap;

import lanrovex.DockerIntents;

/**
 * Wraps the ActivityThread's Instrumentation: every overridden method delegates to the original,
 * and the StubInjector is called around application and activity lifecycle. Keeps the last
 * resumed activity. A stub activity intent (OldIntent + target_info) makes the target activity
 * of the container app, whose lifecycle is reported to PluginPackageManager.
 */
public class PluginInstrumentation extends Instrumentation {

    /**
     * Methods named Pre run before the original call, and those named Post run after it. Each
     * receives the container user id read from DockerClient at that moment.
     */
    public interface StubInjector {
        void onPreNewApplication(ClassLoader cl, String className, Context context, int user);

        void onPostApplicationOnCreate(Application app, int user);

        void onPreActivityOnCreate(Activity activity, int user);

        void onPostActivityOnCreate(Activity activity, int user);

        void onPostActivityOnStart(Activity activity, int user);

        void onPostActivityOnResume(Activity activity, int user);

        void onPostActivityOnStop(Activity activity, int user);

        void onPostActivityOnPause(Activity activity, int user);

        void onPreActivityOnDestroy(Activity activity, int user);

        void onPostActivityOnDestroy(Activity activity, int user);
    }

    /**
     * This is null until install() runs, so callers of getInstance() must check for null.
     */
    private static volatile PluginInstrumentation sInstance;
    /**
     * This may be set or replaced at any time. Every hook reads it once into a local, so a
     * concurrent change cannot turn it null between the check and the call.
     */
    private static volatile StubInjector sInjector;

    private final Instrumentation base;
    /**
     * Written on resume and cleared on destroy, but only if it still points to the destroyed
     * activity. It is volatile for readers on other threads.
     */
    private volatile Activity currentActivity;
    /** Target activities made from stub intents (lifecycle runs on the main thread). */
    private final Map<Activity, DockerIntents> targets = new WeakHashMap<>();

    private PluginInstrumentation(Instrumentation base) throws IllegalAccessException {
        this.base = base;
        // Takes over the original's state (under Robolectric also its shadow), so the methods not
        // overridden here behave as the original's.
        for (Field field : Instrumentation.class.getDeclaredFields()) {
            // Static fields are shared, so they are skipped. Each instance field is copied by
            // reference from the original.
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(this, field.get(base));
            }
        }
    }

    public static PluginInstrumentation getInstance() {
        return sInstance;
    }

    public static void setStubInjector(StubInjector injector) {
        sInjector = injector;
    }

    /** Puts the wrapper into ActivityThread.mInstrumentation (once). */
    public static void install() throws ReflectiveOperationException {
        ActivityThread thread = ActivityThread.currentActivityThread();
        Field field = ActivityThread.class.getDeclaredField("mInstrumentation");
        field.setAccessible(true);
        Instrumentation current = (Instrumentation) field.get(thread);
        // A second install finds the wrapper already in place and only records it, so wrappers are
        // never nested.
        if (current instanceof PluginInstrumentation) {
            sInstance = (PluginInstrumentation) current;
        } else {
            sInstance = new PluginInstrumentation(current);
            field.set(thread, sInstance);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public Application newApplication(ClassLoader cl, String className, Context context)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        StubInjector injector = sInjector;
        if (injector != null) {
            injector.onPreNewApplication(cl, className, context, DockerClient.getMyUserId());
        }
        return base.newApplication(cl, className, context);
    }

    @Override
    public void callApplicationOnCreate(Application app) {
        base.callApplicationOnCreate(app);
        StubInjector injector = sInjector;
        if (injector != null) {
            injector.onPostApplicationOnCreate(app, DockerClient.getMyUserId());
        }
    }

    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Only an intent carrying the OldIntent extra is parsed. A null parse result falls back to
        // creating the stub class the system named.
        DockerIntents target = intent != null && intent.hasExtra("com.dralerio.droidplugin.OldIntent")
                ? DockerIntents.parseActivityIntent(intent, DockerClient.getMyUserId()) : null;
        if (target == null) {
            return base.newActivity(cl, className, intent);
        }
        // The target class loads through the plugin Application's loader, or through this class's
        // loader when the package has no registered Application.
        ClassLoader pluginLoader = PluginContextHolder.getClassLoader(target.info.packageName);
        // The target intent's extras may hold the plugin's Parcelable classes, so they must
        // unparcel with that same loader.
        target.intent.setExtrasClassLoader(pluginLoader);
        Activity activity = base.newActivity(pluginLoader, target.info.name, target.intent);
        // A weak map lets an activity that never reaches callActivityOnDestroy still be
        // garbage-collected.
        targets.put(activity, target);
        PluginPackageManager.getInstance().onLaunchActivity(target.info.packageName, DockerClient.getMyUserId());
        return activity;
    }

    private ActivityInfo stubInfo(Activity activity) {
        try {
            // This is the stub's own manifest entry, as opposed to target.info. It is null when
            // the package manager does not know the component.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Before create: the target activity sees the original intent. */
    private DockerIntents preCreate(Activity activity) {
        DockerIntents target = targets.get(activity);
        if (target != null) {
            // This is set before onCreate, so getIntent() inside it returns the target intent
            // rather than the stub intent.
            activity.setIntent(target.intent);
        }
        StubInjector injector = sInjector;
        if (injector != null) {
            injector.onPreActivityOnCreate(activity, DockerClient.getMyUserId());
        }
        return target;
    }

    private void postCreate(Activity activity, DockerIntents target) {
        if (target != null) {
            PluginPackageManager.getInstance().onActivityCreated((ActivityInfo) target.info, stubInfo(activity),
                    activity.getActivityToken(), activity.getTaskId(), DockerClient.getMyUserId());
            // the first frame: the first traversal of the window, which is added after resume
            View decor = activity.getWindow().getDecorView();
            decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself on its first call, so the first frame is
                    // reported once per created target activity. Returning true lets that frame
                    // draw.
                    decor.getViewTreeObserver().removeOnPreDrawListener(this);
                    PluginPackageManager.getInstance().onActivityFirstFrame((ActivityInfo) target.info, DockerClient.getMyUserId());
                    return true;
                }
            });
        }
        StubInjector injector = sInjector;
        if (injector != null) {
            injector.onPostActivityOnCreate(activity, DockerClient.getMyUserId());
        }
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        // preCreate returns the map entry, so postCreate reports the same target that preCreate
        // restored.
        DockerIntents target = preCreate(activity);
        base.callActivityOnCreate(activity, icicle);
        postCreate(activity, target);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
        DockerIntents target = preCreate(activity);
        base.callActivityOnCreate(activity, icicle, persistentState);
        postCreate(activity, target);
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        base.callActivityOnStart(activity);
        // This is reported after the original onStart, with the stub's ActivityInfo and the
        // restored target intent.
        DockerIntents target = targets.get(activity);
        if (target != null) {
            PluginPackageManager.getInstance().onActivityStarted((ActivityInfo) target.info, stubInfo(activity), target.intent,
                    DockerClient.getMyUserId());
        }
        StubInjector injector = sInjector;
        if (injector != null) {
            injector.onPostActivityOnStart(activity, DockerClient.getMyUserId());
        }
    }

    @Override
    public void callActivityOnRestart(Activity activity) {
        // This only delegates; restart sends no injector callback and no container report.
        base.callActivityOnRestart(activity);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        base.callActivityOnResume(activity);
        // This is set only after the original onResume returns, so an exception inside onResume
        // leaves the previous activity as current.
        currentActivity = activity;
        DockerIntents target = targets.get(activity);
        if (target != null) {
            PluginPackageManager.getInstance().onActivityResume((ActivityInfo) target.info, DockerClient.getMyUserId());
        }
        StubInjector injector = sInjector;
        if (injector != null) {
            injector.onPostActivityOnResume(activity, DockerClient.getMyUserId());
        }
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        base.callActivityOnPause(activity);
        StubInjector injector = sInjector;
        if (injector != null) {
            injector.onPostActivityOnPause(activity, DockerClient.getMyUserId());
        }
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        base.callActivityOnStop(activity);
        StubInjector injector = sInjector;
        if (injector != null) {
            injector.onPostActivityOnStop(activity, DockerClient.getMyUserId());
        }
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        // The injector is read once and used for both the pre-destroy and post-destroy callbacks.
        StubInjector injector = sInjector;
        if (injector != null) {
            injector.onPreActivityOnDestroy(activity, DockerClient.getMyUserId());
        }
        base.callActivityOnDestroy(activity);
        // The comparison is by reference, so a different activity resumed since then stays
        // current.
        if (currentActivity == activity) {
            currentActivity = null;
        }
        // Removing the entry here drops it at destroy instead of at collection. A repeated destroy
        // finds nothing and reports nothing.
        DockerIntents target = targets.remove(activity);
        if (target != null) {
            PluginPackageManager.getInstance().onActivityDestroyed((ActivityInfo) target.info, stubInfo(activity),
                    activity.getActivityToken(), DockerClient.getMyUserId());
        }
        if (injector != null) {
            injector.onPostActivityOnDestroy(activity, DockerClient.getMyUserId());
        }
    }

    /**
     * This only delegates, so the original decides whether the exception is handled.
     */
    @Override
    public boolean onException(Object obj, Throwable e) {
        return base.onException(obj, e);
    }

    @Override
    public void finish(int resultCode, Bundle results) {
        base.finish(resultCode, results);
    }
}
