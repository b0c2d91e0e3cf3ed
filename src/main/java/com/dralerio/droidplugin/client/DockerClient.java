package com.dralerio.droidplugin.client;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.SparseArray;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.core.PluginContextHolder;

import java.util.HashSet;
import java.util.Set;

/**
 * The state of a plugin process (the container app it runs, for which container user, under
 * which virtual uid) and the binder through which the host reaches it.
 */
public class DockerClient extends IPluginClient.Stub {
    public static int myPid = Process.myPid();
    private static DockerClient instance;
    private static Context context;
    private static Object activityThread;
    /**
     * volatile so binder threads see the values attach wrote.
     */
    private static volatile String packageName;
    private static volatile String processName;
    private static volatile int userId;
    /**
     * -1 until attach gives the virtual uid.
     */
    private static volatile int virtualUid = -1;
    private static final SparseArray<AppProperty> appProperties = new SparseArray<>();
    private volatile boolean kill;

    /** Plugin-process start (PluginApplication.onCreate): before any container app is attached. */
    public static void init(Application app) {
        // Runs once per process; later calls keep the first Application.
        if (instance != null) return;
        context = app;
        activityThread = ActivityThread.currentActivityThread();
        instance = new DockerClient();
        // getPluginService may return null here when the host is unreachable; it is passed on as
        // is.
        PluginClientHelper.init(app, PluginApplication.getPluginService());
    }

    /** The host bound this process to a container app; called before its Application is made. */
    public void attach(String pkg, String procName, int user, int vuid) {
        packageName = pkg;
        processName = procName;
        userId = user;
        virtualUid = vuid;
        // Each attach adds the package to its user's set; nothing here removes one.
        getAppProperty(user).packages.add(pkg);
    }

    /** The container app's Application exists: its providers are wrapped and its manifest receivers registered. */
    public void onApplicationCreated(String pkg, Application app, Object compatibilityInfo) {
        PluginContextHolder.put(pkg, app, compatibilityInfo);
        PluginClientHelper.getInstance().replaceProviders(app);
        // userId and processName come from attach, which must have run first.
        PluginClientHelper.getInstance().initAppStaticReceivers(pkg, userId, processName);
    }

    public static DockerClient getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static Object getCurrentActivityThread() {
        return activityThread;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getProcessName() {
        return processName;
    }

    public static int getMyUserId() {
        return userId;
    }

    public static int getVirtualUid() {
        return virtualUid;
    }

    public static AppProperty getAppProperty(int userId) {
        // SparseArray is not thread-safe; the first call for a user creates its entry under the
        // lock.
        synchronized (appProperties) {
            AppProperty property = appProperties.get(userId);
            if (property == null) {
                property = new AppProperty();
                appProperties.put(userId, property);
            }
            return property;
        }
    }

    public boolean isKill() {
        return kill;
    }

    @Override
    public void forceKill() {
        // Set before the kill, so isKill is true for any thread that still runs.
        kill = true;
        Process.killProcess(Process.myPid());
    }

    @Override
    public int getMIMEType(String type) {
        // The binding count of the service bound under this intent type, 0 if none.
        return ServiceConnectionRegistry.getInstance().countBindings(type);
    }

    @Override
    public void bindService(IPluginClient caller, IBinder token, ComponentName service) {
        ServiceConnectionRegistry.getInstance().bind(service, token);
    }

    @Override
    public void unbindService(IPluginClient caller, IBinder token) {
        ServiceConnectionRegistry.getInstance().unbind(token);
    }

    @Override
    public boolean stopService(ComponentName service, int flag) {
        return ServiceConnectionRegistry.getInstance().stop(service, flag);
    }

    /**
     * A bridged activity PendingIntent fired for a result (see PendingIntentActivityBridge): the
     * caller activity here starts it, so the result comes back to it.
     */
    @Override
    public void dealPendingIntent(int type, final IBinder token, Bundle info) {
        // Keys shared with the bridge: the original intent, the request code (-1 when absent) and
        // the options.
        final Intent intent = info.getParcelable("com.dralerio.droidplugin.OldIntent");
        final int requestCode = info.getInt("com.dopen.bridge.pending.calling.requestcode", -1);
        final Bundle options = info.getBundle("com.dopen.bridge.pending.calling.options");
        // Activities are looked up and started on the main thread.
        runOnMain(() -> {
            Activity caller = findActivity(token);
            // With the caller gone, the intent starts in a new task and no result comes back.
            if (caller != null) {
                caller.startActivityForResult(intent, requestCode, options);
            } else {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options);
            }
        });
    }

    /** A result the container forwards to an activity of this process; no data means cancelled. */
    @Override
    public void dealForResult(IBinder resultTo, String resultWho, int requestCode, Intent data) {
        ((ActivityThread) activityThread).sendActivityResult(resultTo, resultWho, requestCode,
                data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    @Override
    public void notifyClearActivity(final IBinder token) {
        runOnMain(() -> {
            Activity activity = findActivity(token);
            if (activity != null) activity.finish();
        });
    }

    private static Activity findActivity(IBinder token) {
        // A null token, or a token with no activity, gives null.
        return token != null ? ((ActivityThread) activityThread).getActivity(token) : null;
    }

    static void runOnMain(Runnable runnable) {
        // On the main thread the work runs at once, before return; elsewhere it is posted and runs
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** The container apps of one user that run in this process. */
    public static class AppProperty {
        /** The uid the container reports for processes of other apps. */
        private static final int OTHER_APP_UID = 90000;
        final Set<String> packages = new HashSet<>();

        public boolean hasPackage(String pkg) {
            return packages.contains(pkg);
        }

        /** This process's uid for a process running one of these apps, else that of another app. */
        public int getUid(String[] pkgList) {
            // A match on any one package is enough; a null list or no match gives OTHER_APP_UID.
            if (pkgList != null) {
                for (String pkg : pkgList) {
                    if (hasPackage(pkg)) return Process.myUid();
                }
            }
            return OTHER_APP_UID;
        }
    }
}
