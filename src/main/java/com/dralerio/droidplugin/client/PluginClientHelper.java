/*
 * Runs plugin app components inside the host process: it builds plugin Services on a prepared
 * context, wraps other apps' content providers in ActivityThread's provider map, reroutes
 * dynamically registered receivers through ReceiverCallback, and turns launcher shortcut requests
 * into wrapped intents. Manifest receivers get StaticReceiverProxy instances on a background
 * BroadcastThread. Their broadcasts go through scheduleReceiver, which records a BroadcastRecord
 * in pendingBroadcasts and arms a 9000 ms timeout, and then through dispatchReceiver, which runs a
 * fresh receiver on the main looper. The broadcast is finished by whichever of finishBroadcast or
 * ReceiverTimeoutHandler removes the token's record first. init must run before getInstance, which
 * returns null until then.
 */
package com.dralerio.droidplugin.client;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.R;
import com.dralerio.droidplugin.core.PluginContextHolder;
import com.dralerio.droidplugin.hook.newsolution.ServiceHookInstaller;
import com.dralerio.droidplugin.pm.PluginPackageManager;
import com.dralerio.droidplugin.stub.ProxyContentProvider;
import com.dralerio.helper.Log;
import com.qihoo.msdocker.MSDocker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import lanrovex.ActivityManagerMirror;
import lanrovex.ActivityManagerNativeMirror;
import lanrovex.ActivityThreadMirror;
import lanrovex.BroadcastReceiverMirror;
import lanrovex.ContentProviderClientMirror;
import lanrovex.ContextFixer;
import lanrovex.ContextImplMirror;
import lanrovex.DockerIntents;
import lanrovex.IActivityManagerMirror;
import lanrovex.IPluginService;
import lanrovex.LoadedApkMirror;
import lanrovex.MethodRef;
import lanrovex.PackageWhitelists;
import lanrovex.SenderRecord;
import lanrovex.ServiceMirror;
import lanrovex.SettingsMirror;

/**
 * Per-process singleton whose framework access goes through the lanrovex mirror classes against
 * the activityThread object chosen in the constructor.
 */
public final class PluginClientHelper {

    private static final String logTag = "PluginClientHelper";

    /**
     * Monitor for registerReceiver only, guarding registeredFilters and the walk over LoadedApk
     * receiver maps.
     */
    private final Object lock = new Object();
    private final Context context;
    /**
     * The ActivityThread instance every mirror read and write in this class targets, except
     * getOrCreateApplication, which asks DockerClient directly.
     */
    private final Object activityThread;
    private final IPluginService service;
    /**
     * Runs on the BroadcastThread looper: static receiver proxies are registered with it, so their
     * onReceive runs there, and it also receives the per-broadcast timeout messages.
     */
    private final ReceiverTimeoutHandler handler;
    /**
     * One-shot guard for initAppStaticReceivers; volatile so a set from one thread is seen by
     * later calls on another.
     */
    private volatile boolean staticReceiversInited = false;
    /**
     * Holds every proxy registered by initAppStaticReceivers, one for the receiver key plus one
     * per intent filter.
     */
    private final Set<StaticReceiverProxy> staticReceivers = new HashSet<>();
    /**
     * Broadcasts that were dispatched but not finished yet, keyed by PendingResultInfo token;
     * guarded by synchronizing on the map itself, and an entry is removed either by
     * finishBroadcast or by the timeout, never by both.
     */
    private final Map<IBinder, BroadcastRecord> pendingBroadcasts = new HashMap<>();
    /**
     * Set once by init and read by getInstance and by dispatchReceiver's runnable.
     */
    private static PluginClientHelper instance = null;

    private PluginClientHelper(Context context, IPluginService iPluginService) {
        this.context = context;
        // Prefers the ActivityThread that DockerClient already holds and falls back to the
        // framework's current one read by reflection.
        activityThread = DockerClient.getCurrentActivityThread() != null ? DockerClient.getCurrentActivityThread()
                : ActivityThreadMirror.currentActivityThread.invoke();
        // When DockerClient knows a process name, it is written into the bound application's
        // AppBindData, so ActivityThread reports that name for this process.
        if ( ! TextUtils.isEmpty( DockerClient.getProcessName())) {
            ActivityThreadMirror.AppBindData.processName.set( ActivityThreadMirror.mBoundApplication.get( activityThread ), DockerClient.getProcessName());
        }
        Log.i(logTag, "init mMainHandler");
        // Main-looper handler used by dispatchReceiver, so plugin receivers' onReceive runs on the
        // main thread like normal manifest receivers.
        mainHandler = new Handler(Looper.getMainLooper());

        service = iPluginService;

        // Background thread for static proxies and timeouts; the pid in its name tells the threads
        // of different processes apart.
        HandlerThread handlerThread = new HandlerThread("BroadcastThread_" + DockerClient.myPid);
        handlerThread.start();
        handler = new ReceiverTimeoutHandler(handlerThread.getLooper());
    }

    /**
     * Only the first call builds the instance; later calls are ignored even if they pass a
     * different context or service.
     */
    public static void init(Context context, IPluginService iPluginService) {
        if (instance == null) {
            instance = new PluginClientHelper(context, iPluginService);
        }
    }

    /**
     * Returns null until init has been called.
     */
    public static PluginClientHelper getInstance() {
        return instance;
    }

    public final Application getInitialApplication() {
        return ActivityThreadMirror.mInitialApplication.get(activityThread);
    }

    /**
     * Builds and starts a plugin Service: it resolves the plugin's Application, loads the class
     * with that Application's class loader and calls its no-argument constructor, then attaches
     * the service to a context made for the component's package and calls onCreate. Returns null
     * when no Application is known for the package or when any step throws; in the throw case
     * cr.service is also reset to null.
     */
    public final Service createService(DockerIntents intent, ServiceConnectionRegistry.ServiceConnectionRecord cr) {
        ComponentName component = intent.component;
        ComponentInfo componentInfo = intent.info;
        Application application = getOrCreateApplication(componentInfo, null);
        if (application == null) {
            return null;
        }
        try {
            Class<?> cl = application.getClassLoader().loadClass(component.getClassName());
            final Service service = (Service) cl.newInstance();
            // The connection record gets the service before attach, and cr is also passed to
            // attach as its token argument.
            if (cr != null) {
                cr.service = service;
            }
            // Makes a package context for the plugin package with its code included and security
            // checks ignored, unwraps it to the ContextImpl, and prepares that ContextImpl for the
            // plugin package.
            Context oldContext = context.createPackageContext(component.getPackageName(), Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            Context newContext = ContextImplMirror.getImpl.invoke(oldContext);
            ContextFixer.fixContext(newContext, component.getPackageName());

            // The helper is given the host app's package name; the variable holds a package name,
            // not a file path.
            String apkPath = PluginApplication.getAppContext().getPackageName();
            ContextFixer.setHostPackageName(apkPath);

            // Makes the new ContextImpl report the service as its outer context, as the framework
            // does for services it creates itself.
            ContextImplMirror.setOuterContext.invoke(newContext, service);
            Object token = null;
            // Android O moved the activity manager proxy to ActivityManager.getService; earlier
            // releases expose it through ActivityManagerNative.getDefault.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                token = ActivityManagerMirror.getService.invoke();
            } else {
                token = ActivityManagerNativeMirror.getDefault.invoke();
            }
            // Attach arguments in order: base context, ActivityThread, class name, the connection
            // record as token, the plugin Application and the activity manager proxy.
            ServiceMirror.attach.invoke(service, newContext, activityThread, component.getClassName(), cr, application, token);
            service.onCreate();

            return service;
        } catch (Exception e) {
            if (cr != null) {
                cr.service = null;
            }
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up the Application registered for the package. If one exists and compatibility info is
     * known, it gets the package's LoadedApk from ActivityThread and asks it for its Application
     * through makeApplication with no instrumentation. Otherwise, or if either call yields null,
     * the registered Application is returned. When nothing is registered the result is null, and
     * createService gives up.
     */
    private Application getOrCreateApplication(ComponentInfo componentInfo, ConditionVariable conditionVariable) {
        Application findApplication = findApplication(componentInfo.packageName);
        if (findApplication != null) {
            Object compatibilityInfo = PluginContextHolder.getCompatibilityInfo(componentInfo.packageName);
            if (compatibilityInfo != null) {
                MethodRef getPackageInfoNoCheck = ActivityThreadMirror.getPackageInfoNoCheck;
                Object loadedApk = getPackageInfoNoCheck.invoke(DockerClient.getCurrentActivityThread(), componentInfo.applicationInfo, compatibilityInfo);
                if (loadedApk != null) {
                    Application newApplication = LoadedApkMirror.makeApplication.invoke(loadedApk, false, null);
                    if (newApplication != null) {
                        return newApplication;
                    }
                }
            }
        }
        return findApplication;
    }

    /**
     * Thin lookup in PluginContextHolder by package; dispatchReceiver uses it to find the
     * receiving plugin's Application.
     */
    @Nullable
    private Application findApplication(String pkg) {
        return PluginContextHolder.getApplication(pkg);
    }

    /**
     * Lookup by name in PluginContextHolder; StaticReceiverProxy uses it to test whether the
     * plugin app is already running.
     */
    @Nullable
    private Application findApplicationByName(String pkg) {
        return PluginContextHolder.getApplicationByName(pkg);
    }

    /**
     * Returns the raw provider binder for a ProviderInfo through the proxy content provider.
     * Authorities separated by ';' are tried in order and the first that yields a client wins: for
     * "a.one;a.two", "a.one" is tried first and "a.two" only if that gives null. The binder comes
     * from the client's internal mContentProvider field, and the result is null when no authority
     * resolves or that field is null.
     */
    public IBinder getProviderBinder(ProviderInfo info) {
        ProxyContentProvider contentProviderManager = ProxyContentProvider.getProxyInstance();

        ContentProviderClient client = null;
        String[] authorities = info.authority.split(";");
        for (String authority : authorities) {
            client = contentProviderManager.getContentProviderClient(authority);
            if (client != null) break;
        }

        if (client != null) {
            Object iBinder = ContentProviderClientMirror.mContentProvider.get(client);
            if (iBinder != null) {
                return ((IInterface) iBinder).asBinder();
            }
        }
        return null;
    }

    /**
     * A null package means the current plugin package; both the caller's user id from DockerClient
     * and the requested userId are passed to the package manager.
     */
    public SenderRecord resolveComponentWithFlags(String pkgName, int flags, String type, int privateFlags, int userId) {
        if (pkgName == null) pkgName = DockerClient.getPackageName();
        return PluginPackageManager.getInstance().createSenderRecord(-1, pkgName, flags, type, privateFlags, DockerClient.getMyUserId(), userId);
    }

    /**
     * Like resolveComponentWithFlags but looks up an existing record with no private flags, scoped
     * only to DockerClient's current user.
     */
    public SenderRecord resolveComponent(String pkgName, int flags, String type) {
        if (pkgName == null) pkgName = DockerClient.getPackageName();
        return PluginPackageManager.getInstance().findSenderRecord(-1, pkgName, flags, type, DockerClient.getMyUserId());
    }

    /**
     * A null package clears the current plugin package's data for DockerClient's user.
     */
    public void clearAppData(String packageName) {
        if (packageName == null) packageName = DockerClient.getPackageName();
        PluginPackageManager.getInstance().clearAppData(-1, packageName, DockerClient.getMyUserId());
    }

    /**
     * Properties are keyed by the virtual uid, the given pid and key, within DockerClient's
     * current user.
     */
    public final String getUidProperty(int pid, String key) {
        return PluginPackageManager.getInstance().getUidProperty(DockerClient.getVirtualUid(), pid, key, DockerClient.getMyUserId());
    }

    public final void setUidProperty(int pid, String key, String value) {
        PluginPackageManager.getInstance().setUidProperty(DockerClient.getVirtualUid(), pid, key, value, DockerClient.getMyUserId());
    }

    /**
     * Replaces the IContentProvider of each external provider in ActivityThread's provider map
     * with a wrapper from ServiceHookInstaller. The parameter context, not the field, decides
     * which providers count as the host's own. The record layout differs by release, so there are
     * three branches: before Jelly Bean, Jelly Bean through N, and O onward. Providers owned by
     * the host or by the current plugin package, providers whose package is whitelisted, and
     * providers already wrapped during this call are left alone.
     */
    public final void replaceProviders(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // On Q and later, one Settings.Global read makes the settings provider get
                // acquired and placed in mProviderMap before the walk; failures are only logged.
                Settings.Global.getString(context.getContentResolver(), "airplane_mode_on");
            } catch (Exception e) {
                Log.e(logTag, "replaceExternalContentProvider ", e);
            }
        }

        Map<Object, Object> providerMap = ActivityThreadMirror.mProviderMap.get(activityThread);
        if (providerMap == null) return;
        // Holding the map's monitor keeps ActivityThread, which locks the same map, from changing
        // it during the walk and the in-place replacement.
        synchronized (providerMap) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Tracks wrappers made during this call; one record can be reached under several
                // map keys, and after its first visit its provider is already a wrapper in this
                // set, so it is not wrapped twice.
                HashSet<IInterface> installedProviders = new HashSet<>();
                Collection<Object> providers = providerMap.values();
                for (Object info : providers) {
                    String mName = ActivityThreadMirror.ProviderClientRecordLegacy.mName.get(info);
                    IInterface mProvider = ActivityThreadMirror.ProviderClientRecordLegacy.mProvider.get(info);
                    // Old records carry only a name, so the host's own providers are recognized by
                    // a name prefix equal to the host package name.
                    if (!mName.startsWith(context.getPackageName()) && mProvider != null && !installedProviders.contains(mProvider)) {
                        IInterface newProvider = ServiceHookInstaller.createHookedService(context, mName, mProvider);
                        ActivityThreadMirror.ProviderClientRecordLegacy.mProvider.set(info, newProvider);
                        installedProviders.add(newProvider);

                        if ("settings".equals(mName)) {
                            // The Settings classes keep their own cached provider, so after the
                            // settings provider is wrapped those caches are emptied and the next
                            // Settings lookup acquires the wrapped one.
                            clearNameValueCaches();
                        }
                    }
                }

            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                HashSet<IInterface> installedProviders = new HashSet<>();
                Collection<Object> providers = providerMap.values();
                for (Object info : providers) {
                    IInterface mProvider = ActivityThreadMirror.ProviderClientRecordJB.mProvider.get(info);
                    Object mHolder = ActivityThreadMirror.ProviderClientRecordJB.mHolder.get(info);
                    ProviderInfo mInfo = IActivityManagerMirror.ContentProviderHolder.info.get(mHolder);
                    // Newer records expose ProviderInfo through the holder, so ownership is tested
                    // by the authority prefix and by the provider's package against the current
                    // plugin package.
                    if (mProvider != null && mInfo != null && !mInfo.authority.startsWith(context.getPackageName())
                            && !mInfo.packageName.equals(DockerClient.getPackageName()) && !installedProviders.contains(mProvider)) {
                        if (ProviderWhitelist.getInstance().isWhitelisted(mInfo.packageName)) continue; //白名单不需要注入

                        IInterface newProvider = ServiceHookInstaller.createHookedService(context, mInfo.authority, mProvider);
                        ActivityThreadMirror.ProviderClientRecordJB.mProvider.set(info, newProvider);
                        // The wrapper is written both into the client record and into its
                        // ContentProviderHolder, so lookups through either object get the wrapper.
                        IActivityManagerMirror.ContentProviderHolder.provider.set(mHolder, newProvider);
                        installedProviders.add(newProvider);

                        if ("settings".equals(mInfo.authority)) {
                            clearNameValueCaches();
                        }
                    }
                }
            } else {
                HashSet<IInterface> installedProviders = new HashSet<>();
                Collection<Object> providers = providerMap.values();
                for (Object info : providers) {
                    IInterface mProvider = ActivityThreadMirror.ProviderClientRecordO.mProvider.get(info);
                    Object mHolder = ActivityThreadMirror.ProviderClientRecordO.mHolder.get(info);
                    ProviderInfo mInfo = IActivityManagerMirror.ContentProviderHolder.info.get(mHolder);
                    // Same filtering and replacement as the Jelly Bean branch, with the record
                    // fields read through the O layout mirror.
                    if (mProvider != null && mInfo != null && !mInfo.authority.startsWith(context.getPackageName())
                            && !mInfo.packageName.equals(DockerClient.getPackageName()) && !installedProviders.contains(mProvider)) {
                        if (ProviderWhitelist.getInstance().isWhitelisted(mInfo.packageName)) continue; //白名单不需要注入

                        IInterface newProvider = ServiceHookInstaller.createHookedService(context, mInfo.authority, mProvider);
                        ActivityThreadMirror.ProviderClientRecordO.mProvider.set(info, newProvider);
                        IActivityManagerMirror.ContentProviderHolder.provider.set(mHolder, newProvider);
                        installedProviders.add(newProvider);

                        if ("settings".equals(mInfo.authority)) {
                            clearNameValueCaches();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver binders already passed to registerReceiver, with their filters; guarded by lock.
     */
    private final HashMap<IInterface, IntentFilter> registeredFilters = new HashMap<>();

    /**
     * Finds the ReceiverDispatcher in any live LoadedApk whose IIntentReceiver is the given binder
     * (compared by identity) and swaps its receiver for a ReceiverCallback, so each delivered
     * intent passes through handleIntent first. Returns true when the binder was seen before or a
     * matching dispatcher is found, and false otherwise. The binder is recorded before the search,
     * so a second call with the same binder returns true even when the first search found nothing.
     */
    public boolean registerReceiver(IInterface iIntentReceiver, IntentFilter intentFilter) {
        synchronized (lock) {
            if (registeredFilters.containsKey(iIntentReceiver)) {
                return true;
            }
            registeredFilters.put(iIntentReceiver, intentFilter);
            Collection<WeakReference<Object>> loadedApkRefs = ActivityThreadMirror.mPackages.get(activityThread).values();
            List<Object> loadedApks = new ArrayList<>();
            // mPackages holds LoadedApks through weak references; cleared ones are skipped and the
            // live ones are collected before their receiver maps are walked.
            for (WeakReference<Object> ref : loadedApkRefs) {
                Object loadedApk = ref.get();
                if (loadedApk == null) {
                    continue;
                }
                loadedApks.add(loadedApk);
            }

            for (Object loadedApk : loadedApks) {
                Map<Context, Map<BroadcastReceiver, Object /*ReceiverDispatcher*/>> mreceivers = LoadedApkMirror.mReceivers.get(loadedApk);
                for (Map.Entry<Context, Map<BroadcastReceiver, Object>> contextEntry : mreceivers.entrySet()) {
                    Context contextKey = contextEntry.getKey();
                    Map<BroadcastReceiver, Object> values = contextEntry.getValue();
                    for (Map.Entry<BroadcastReceiver, Object> receiverEntry : values.entrySet()) {
                        BroadcastReceiver receiverKey = receiverEntry.getKey();
                        Object receiverDispatcher = receiverEntry.getValue();
                        IInterface oldSub = LoadedApkMirror.ReceiverDispatcher.getIIntentReceiver.invoke(receiverDispatcher);
                        if (oldSub == iIntentReceiver) {
                            // Receivers whose class comes from the system class loader keep their
                            // dispatcher unchanged, but the match still returns true.
                            if (receiverKey != null && receiverKey.getClass().getClassLoader() != ClassLoader.getSystemClassLoader()) {
                                ReceiverCallback callback = new ReceiverCallback(this, contextKey, receiverKey);
                                LoadedApkMirror.ReceiverDispatcher.mReceiver.set(receiverDispatcher, callback);
                            }
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Draws a shortcut icon scaled by screen density: the share_app_icon badge fills the whole
     * square, and the app icon is drawn on top, inset by badgeWidth on every side. At density 2.0,
     * badgeWidth is (int)(10 + 0.5) = 10 and the size is (int)(140 + 0.5) = 140, so the icon
     * bounds are (10, 10, 130, 130) on a 140x140 ARGB_8888 bitmap. With a zero badge id, the inset
     * drops to 0 and the icon fills the bitmap.
     */
    private Bitmap createShortcutIcon(Drawable aIconDrawable, Context context) {
        int badgeResId = R.drawable.share_app_icon;
        final Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        int badgeWidth = (int) (5.0F * density + 0.5F);
        int aIconSize = (int) (density * 70.0F + 0.5F);

        Bitmap bitmap = Bitmap.createBitmap(aIconSize, aIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Rect badgeBounds;
        if (badgeResId != 0) {
            Bitmap badgeBitmap = BitmapFactory.decodeResource(context.getResources(), badgeResId);
            // The decoded badge is first scaled to the full icon size, so the source and
            // destination rectangles below both cover the whole square.
            badgeBitmap = Bitmap.createScaledBitmap(badgeBitmap, aIconSize, aIconSize, false);
            badgeBounds = new Rect(0, 0, aIconSize, aIconSize);
            Rect padding = new Rect(0, 0, aIconSize, aIconSize);
            canvas.drawBitmap(
                    badgeBitmap,
                    padding,
                    badgeBounds,
                    null);
        } else {
            badgeWidth = 0;
        }

        int iconEnd = aIconSize - badgeWidth;
        aIconDrawable.setBounds(badgeWidth, badgeWidth, iconEnd, iconEnd);
        aIconDrawable.draw(canvas);

        return bitmap;
    }

    /**
     * Rewrites a launcher shortcut request so its target intent is wrapped for the virtual
     * environment, and returns the same intent object after changing it. Returns null when the
     * action is not a create, install or uninstall shortcut action, or when the icon (bitmap or
     * resource), name or target intent is missing. Targets with ACTION_MAIN or the launcher
     * category get a new Intent with action "ignore" instead.
     */
    public Intent handleShortcutIntent(Intent intent) {
        final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
        final String UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
        String action = intent.getAction();
        if (!Intent.ACTION_CREATE_SHORTCUT.equals(action)
                && !INSTALL_SHORTCUT.equals(action)
                && !UNINSTALL_SHORTCUT.equals(action)) {
            return null;
        }
        final String EXTRA_SHORTCUT_ICON = "android.intent.extra.shortcut.ICON";
        final String EXTRA_SHORTCUT_ICON_RESOURCE = "android.intent.extra.shortcut.ICON_RESOURCE";
        final String EXTRA_SHORTCUT_NAME = "android.intent.extra.shortcut.NAME";
        final String EXTRA_SHORTCUT_INTENT = "android.intent.extra.shortcut.INTENT";
        Parcelable icon = intent.getParcelableExtra(EXTRA_SHORTCUT_ICON);
        Parcelable iconResource = intent.getParcelableExtra(EXTRA_SHORTCUT_ICON_RESOURCE);
        if (icon == null && iconResource == null) {
            return null;
        }
        String name = intent.getStringExtra(EXTRA_SHORTCUT_NAME);
        if (name == null) {
            return null;
        }
        Intent shortcutIntent = intent.getParcelableExtra(EXTRA_SHORTCUT_INTENT);
        if (shortcutIntent == null) {
            return null;
        }

        String componentAction = shortcutIntent.getAction();
        Set<String> categories = shortcutIntent.getCategories();
        if (Intent.ACTION_MAIN.equals(componentAction)) {
            return new Intent("ignore");
        }
        if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
            return new Intent("ignore");
        }

        // A resource icon alone is turned into a bitmap extra, because the plugin's resources are
        // looked up through the host's package manager; if both extras are present, the resource
        // reference is simply removed.
        if (iconResource != null) {
            if (icon == null) {
                try {
                    Resources res = context.getPackageManager().getResourcesForApplication(((Intent.ShortcutIconResource) iconResource).packageName);
                    // ShortcutIconResource.resourceName is a fully qualified "package:type/name"
                    // string, so getIdentifier needs no separate type or package.
                    int resourceId = res.getIdentifier(((Intent.ShortcutIconResource) iconResource).resourceName, null, null);
                    Drawable dr = res.getDrawable(resourceId);
                    Bitmap bmp = createShortcutIcon(dr, context);
                    intent.putExtra(EXTRA_SHORTCUT_ICON, bmp);
                    intent.removeExtra(EXTRA_SHORTCUT_ICON_RESOURCE);
                } catch (Exception e) {
                }
            } else {
                intent.removeExtra(EXTRA_SHORTCUT_ICON_RESOURCE);
            }
        }

        // The original target is replaced by its wrapped form, built for the virtual uid and the
        // current user.
        Intent shortcutNewIntent = DockerIntents.wrapUriIntent(DockerClient.getVirtualUid(), shortcutIntent, DockerClient.getMyUserId());
        intent.putExtra(EXTRA_SHORTCUT_INTENT, shortcutNewIntent);

        return intent;
    }

    /**
     * 清除 Settings 各 NameValueCache 中缓存的 ContentProvider
     */
    private static void clearNameValueCaches() {
        // Each mirror's Class is null when that settings class could not be resolved on this
        // release, so each of the three caches is checked separately before its provider is
        // nulled.
        if (SettingsMirror.GlobalSettings.Class != null) {
            Object sNameValueCache = SettingsMirror.GlobalSettings.sNameValueCache.get();
            if (sNameValueCache != null) {
                SettingsMirror.setNameValueCacheContentProvider(sNameValueCache, null);
            }
        }
        if (SettingsMirror.SecureSettings.Class != null) {
            Object sNameValueCache = SettingsMirror.SecureSettings.sNameValueCache.get();
            if (sNameValueCache != null) {
                SettingsMirror.setNameValueCacheContentProvider(sNameValueCache, null);
            }
        }
        if (SettingsMirror.SystemSettings.Class != null) {
            Object sNameValueCache = SettingsMirror.SystemSettings.sNameValueCache.get();
            if (sNameValueCache != null) {
                SettingsMirror.setNameValueCacheContentProvider(sNameValueCache, null);
            }
        }
    }
//-----------------------------------------------------------------------------------------------

    public static final class ReceiverRecord {
        /**
         * Binder that identifies the broadcast; addRecord, findRecord and all comparisons use
         * reference identity on it.
         */
        public final IBinder token;
        public final Intent intent;
        public final Intent originalIntent;
        public final ActivityInfo receiverInfo;
        public final ActivityInfo targetInfo;
        /**
         * Starts true; retainRecord clears it so the next releaseRecord only sets it back instead
         * of removing the record, which delays removal by exactly one release.
         */
        public boolean finished = true;

        public ReceiverRecord(IBinder token, Intent intent, Intent originalIntent, ActivityInfo receiverInfo, ActivityInfo targetInfo) {
            this.token = token;
            this.intent = intent;
            this.originalIntent = originalIntent;
            this.receiverInfo = receiverInfo;
            this.targetInfo = targetInfo;
        }
    }

    /**
     * Static and concurrent, so records are shared by every instance and can be changed from any
     * thread without a lock.
     */
    private static final ConcurrentLinkedQueue<ReceiverRecord> receiverRecords = new ConcurrentLinkedQueue<>();

    /**
     * Removes every queued record with the same token object before appending, so a newer record
     * replaces older ones for that token.
     */
    public static void addRecord(ReceiverRecord receiverRecord) {
        for (ReceiverRecord record : receiverRecords) {
            if (record.token == receiverRecord.token) {
                receiverRecords.remove(record);
            }
        }
        receiverRecords.add(receiverRecord);
    }

    /**
     * Returns the first record whose token is the same object, or null when none matches.
     */
    public static ReceiverRecord findRecord(IBinder token) {
        for (ReceiverRecord record : receiverRecords) {
            if (record.token == token) {
                return record;
            }
        }
        return null;
    }

    /**
     * A retained record (finished false) survives one release and is marked finished again; a
     * finished record is removed from the queue; null is ignored.
     */
    public static void releaseRecord(ReceiverRecord record) {
        if (record != null) {
            if (record.finished) {
                receiverRecords.remove(record);
            } else {
                record.finished = true;
            }
        }
    }

    public static void retainRecord(ReceiverRecord record) {
        if (record != null) {
            record.finished = false;
        }
    }

    /**
     * For each manifest receiver whose process is processName, it registers one proxy on the
     * action from DockerIntents.buildDockerKey and one proxy per intent filter. A receiver
     * without a process name uses the package name. Process names are compared case-insensitively.
     */
    public void initAppStaticReceivers(String pkgName, int userId, String processName) {
        // Receivers that declare no process run in the package's default process, which is named
        // after the package.
        String defaultProcessName = pkgName;
        if (!staticReceiversInited) {
            Log.i(logTag, "initAppStaticReceivers: userId=" + userId + " pkgName=" + pkgName + " processName=" + processName);
            // The flag is set before the argument checks, so a call with a null package or a
            // userId of -1 still uses up the one-time initialization.
            staticReceiversInited = true;
            if (pkgName == null || userId == -1) {
                return;
            }
            PackageInfo packageInfo = PluginPackageManager.getInstance().getPackageInfo(pkgName, PackageManager.GET_RECEIVERS, userId);
            if (packageInfo != null && packageInfo.receivers != null) {
                for (ActivityInfo receiverInfo : packageInfo.receivers) {
                    String receiverProcessName = receiverInfo.processName;
                    if (TextUtils.isEmpty(receiverProcessName)) {
                        receiverProcessName = defaultProcessName;
                    }
                    // 只注册属于当前进程的静态广播
                    if (processName.equalsIgnoreCase(receiverProcessName)) {
                        // Each matching receiver gets one proxy on its key action plus one per
                        // manifest filter: a receiver with two filters ends up with three
                        // registrations.
                        List<IntentFilter> filters = PluginPackageManager.getInstance().getReceiverIntentFilters(receiverInfo, userId);
                        StaticReceiverProxy proxy = new StaticReceiverProxy(userId, pkgName, receiverInfo, DockerClient.myPid);
                        Log.i(logTag, "register receiver " + userId + "   " + receiverInfo.name + "  " + receiverInfo.processName);
                        // Registered with no permission and with the BroadcastThread handler, so
                        // every proxy's onReceive runs off the main thread.
                        context.registerReceiver(proxy,
                                new IntentFilter(DockerIntents.buildDockerKey(receiverInfo.packageName, receiverInfo.name, userId)),
                                null, handler);
                        staticReceivers.add(proxy);
                        if (filters != null && filters.size() > 0) {
                            for (IntentFilter filter : filters) {
                                StaticReceiverProxy filterProxy = new StaticReceiverProxy(userId, pkgName, receiverInfo, DockerClient.myPid);
                                Log.i(logTag, "register receiver IntentFilter  :" + userId + "   " + receiverInfo.name + "  "
                                        + receiverInfo.processName);
                                context.registerReceiver(filterProxy, filter, null, handler);
                                staticReceivers.add(filterProxy);
                            }
                        }
                    }
                }
            }
        }
    }

    public static class EmptyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(logTag, "emptyReceiver intent : " + intent);
        }
    }

    /**
     * Installed into a framework ReceiverDispatcher by registerReceiver in place of the plugin's
     * receiver. The context and receiver are held weakly so this wrapper does not keep them alive.
     * handleIntent returns null when either has been collected or when the intent should not reach
     * the plugin, and otherwise returns the rewritten intent.
     */
    public static final class ReceiverCallback extends BroadcastReceiverWrapper {

        final PluginClientHelper outer;
        private final WeakReference<Context> contextRef;
        private final WeakReference<BroadcastReceiver> receiverRef;

        public ReceiverCallback(PluginClientHelper outer, Context context, BroadcastReceiver receiver) {
            this.outer = outer;
            this.contextRef = new WeakReference<>(context);
            this.receiverRef = new WeakReference<>(receiver);
        }

        @Override
        protected BroadcastReceiver getReceiver(Context context) {
            return receiverRef.get();
        }

        @Override
        protected Context getContext() {
            return contextRef.get();
        }

        @Override
        protected Intent handleIntent(Intent intent) {
            Context context = contextRef.get();
            BroadcastReceiver receiver = receiverRef.get();
            if (context == null || receiver == null) {
                return null;
            }

            // The receiver's class loader is injected before unwrapping, so parcelled extras
            // inside the wrapped intent can be read with the plugin's classes.
            intent = DockerIntents.injectClassLoader(intent, receiver.getClass().getClassLoader());
            intent = DockerIntents.unwrapIntent(intent);
            if (intent == null) {
                return null;
            }

            // Extras are read with the current plugin package's class loader from
            // PluginContextHolder.
            intent.setExtrasClassLoader(PluginContextHolder.getClassLoader(DockerClient.getPackageName()));
            // Package-lifecycle filtering runs before BroadcastBlocker, and either one can drop
            // the intent.
            if (shouldDropIntent(intent, contextRef.get().getPackageName())) {
                return null;
            }

            if (BroadcastBlocker.shouldBlock(intent)) return null;
            
            return intent;
        }

        /**
         * Decides whether a delivered intent is dropped (true) or kept (false). An empty or null
         * action is always dropped, and actions other than the package ones handled here are kept.
         * For added, removed, fully removed, replaced and restarted broadcasts: an intent about
         * the receiver's own package is dropped; an intent with no data, about a package that is
         * not an installed plugin, or without EXTRA_UID is kept. Otherwise EXTRA_UID is rewritten
         * and the intent is kept.
         */
        public boolean shouldDropIntent(Intent intent, String packageName) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (TextUtils.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED, action)
                        || TextUtils.equals(Intent.ACTION_PACKAGE_REMOVED, action)
                        || TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action)
                        || TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action)
                        || TextUtils.equals(Intent.ACTION_PACKAGE_RESTARTED, action)
                ) {
                    if (intent.getData() == null) return false;
                    String dataStr = intent.getData().getSchemeSpecificPart();
                    if (TextUtils.equals(dataStr, packageName)) {
                        return true;
                    } else if (!PluginPackageManager.getInstance().isPluginInstalled(dataStr, DockerClient.getMyUserId())) {
                        return false;
                    } else {
                        if (!intent.getExtras().containsKey(Intent.EXTRA_UID)) {
                            return false;
                        } else {
                            // When the current user's app property lacks the package, the uid
                            // becomes the process's real uid; otherwise it is set to the fixed
                            // value 90000.
                            if (!DockerClient.getAppProperty(DockerClient.getMyUserId()).hasPackage(dataStr)) {
                                intent.putExtra(Intent.EXTRA_UID, Process.myUid());
                                return false;
                            } else {
                                intent.putExtra(Intent.EXTRA_UID, 90000);
                                return false;
                            }
                        }
                    }
                } else if (TextUtils.equals(Intent.ACTION_PACKAGE_CHANGED, action)
                        || TextUtils.equals(Intent.ACTION_PACKAGE_DATA_CLEARED, action)
                        ) {
                    if (intent.getData() == null) return false;
                    String pkgName = intent.getData().getSchemeSpecificPart();
                    if (pkgName == null) return false;
                    if (!PluginPackageManager.getInstance().isPluginInstalled(pkgName, DockerClient.getMyUserId())) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            }

            return true;
        }
    }
//-----------------------------------------------------------------------------------------------


    class StaticReceiverProxy extends BroadcastReceiver {

        /**
         * Fixed at registration: the proxy serves one receiver of one package for one user, and
         * callingPid is the registering process's pid, forwarded to scheduleReceiver.
         */
        private final int userId;
        private final String packageName;
        private final ActivityInfo receiverInfo;
        private final int callingPid;

        public StaticReceiverProxy(int userId, String packageName, ActivityInfo receiverInfo, int callingPid) {
            this.userId = userId;
            this.packageName = packageName;
            this.receiverInfo = receiverInfo;
            this.callingPid = callingPid;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(logTag, "StaticReceiverProxy--->" + intent);
            if ((intent.getFlags() & Intent.FLAG_RECEIVER_REGISTERED_ONLY) != 0 || isInitialStickyBroadcast()) {
                return;
            }
            DockerIntents.CallInfo callInfo = null;
            try {
                // An intent whose call info cannot be parsed is dropped silently.
                callInfo = DockerIntents.parseCallInfo(intent);
            } catch (Throwable e) {
                return;
            }

            final DockerIntents.CallInfo finalCallInfo = callInfo;
            Intent realIntent = intent;
            if (callInfo == null) {
                realIntent = intent;
            } else {
                if (callInfo.userId != userId) {
                    return;
                } else if (finalCallInfo.component != null && !finalCallInfo.component.getPackageName().equals(receiverInfo.packageName)) {
                    return;
                } else {
                    realIntent = finalCallInfo.intent;
                }
            }

            final String pkgName = receiverInfo.packageName;

            // Unless preloading on broadcast is enabled, the broadcast reaches the plugin only
            // when its Application already exists.
            if (!MSDocker.isPreloadWhenBroadcastEnabled && PluginClientHelper.this.findApplicationByName(pkgName) == null) {
                return;
            }
            // This check reads the action of the intent as delivered, not of the unwrapped
            // realIntent.
            if (shouldSkipBroadcast(pkgName, intent)) {
                return;
            }

            // C2DM intents and packages listed by PackageWhitelists.isBlockedPackage skip the
            // installed check; any other package must be an installed plugin for this user.
            if (!PackageWhitelists.isC2dmIntent(realIntent)
                    && !PackageWhitelists.isBlockedPackage(pkgName)
                    && !PluginPackageManager.getInstance().isPluginInstalled(pkgName, userId)) {
                return;
            }

            // goAsync keeps the broadcast open after onReceive returns; if scheduling fails it is
            // finished right away so the sender is not left waiting.
            final PendingResult pendingResult = goAsync();
            final PendingResultInfo pendingResultInfo = new PendingResultInfo(pendingResult);

            ComponentName hostComponentName = new ComponentName(this.receiverInfo.packageName, this.receiverInfo.name);
            if (!PluginClientHelper.this.scheduleReceiver(userId, hostComponentName, pkgName, pendingResultInfo, realIntent, callingPid, this.receiverInfo.processName)) {
                pendingResult.finish();
            }
        }
    }

    /**
     * Returns true only for a few fixed actions sent to two fixed package names. Any exception,
     * such as a null package name, yields false.
     */
    public static boolean shouldSkipBroadcast(String packageName, Intent intent) {
        try {
            if (packageName.equals("com.android.vending")) {
                String action = intent.getAction();
                if ("com.google.android.c2dm.intent.RECEIVE".equals(action) || "com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
                    return true;
                }
            }

            if (packageName.equals("com.google.android.gms")) {
                String action = intent.getAction();
                if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                    return true;
                } else if ("com.google.android.gms.magictether.SCANNED_DEVICE".equals(action)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Registers the broadcast and then posts it to the main thread. A token that already has a
     * pending record is refused with false, and the caller then finishes its own result. The
     * record is stored before the 9000 ms timeout message is sent, both under the map lock, so the
     * timeout always finds the record unless finishBroadcast removed it first.
     */
    public boolean scheduleReceiver(final int userId, ComponentName hostComponentName, final String pkgName, final PendingResultInfo pendingResult, final Intent intent, final int callingPid, String processName) {
        synchronized (pendingBroadcasts) {
            BroadcastRecord broadcastRecord = pendingBroadcasts.get(pendingResult.mToken);
            if (broadcastRecord != null) {
                return false;
            }

            broadcastRecord = new BroadcastRecord(userId, pkgName, intent, pendingResult);
            pendingBroadcasts.put(pendingResult.mToken, broadcastRecord);
            // 超时后由 ReceiverTimeoutHandler 结束广播
            Message msg = handler.obtainMessage(0, userId, 0, pendingResult.mToken);
            handler.sendMessageDelayed(msg, 9000);
        }
        try {
            dispatchReceiver(hostComponentName, pendingResult, intent);
            return true;
        } catch (Exception e) {
            Log.e(logTag, "scheduleReceiver " + e);
            // If posting throws, the timeout and the record are withdrawn so neither path finishes
            // the broadcast; the false result makes the proxy finish it.
            handler.removeMessages(0, pendingResult.mToken);
            synchronized (pendingBroadcasts) {
                pendingBroadcasts.remove(pendingResult.mToken);
            }
            return false;
        }
    }

    /**
     * Runs on the BroadcastThread. A timeout finishes the broadcast only if its record is still
     * pending; when finishBroadcast has already removed it, the message finds nothing and does
     * nothing.
     */
    private class ReceiverTimeoutHandler extends Handler {
        public ReceiverTimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            IBinder binder = (IBinder) msg.obj;
            synchronized (pendingBroadcasts) {
                BroadcastRecord broadcastRecord = pendingBroadcasts.remove(binder);
                if (broadcastRecord != null) {
                    Log.i(logTag, "Broadcast timeout, cancel dispatch. [" + broadcastRecord.packageName + "]");
                    broadcastRecord.pendingResult.buildPendingResult().finish();
                }
            }
        }
    }

    /**
     * Pending-broadcast entry; only packageName (for logging) and pendingResult are read back, by
     * the timeout handler.
     */
    class BroadcastRecord {
        public final int userId;
        public final String packageName;
        public final Intent intent;
        public final PendingResultInfo pendingResult;

        public BroadcastRecord(int userId, String packageName, Intent intent, PendingResultInfo pendingResult) {
            this.userId = userId;
            this.packageName = packageName;
            this.intent = intent;
            this.pendingResult = pendingResult;
        }
    }

    /**
     * PendingResults of receivers whose onReceive is running, keyed by token and guarded by the
     * map's own monitor. An entry stays when the receiver took the result with goAsync, because
     * dispatchReceiver then returns before removing it.
     */
    private final Map<IBinder, BroadcastReceiver.PendingResult> pendingResults = new HashMap<IBinder, BroadcastReceiver.PendingResult>();

    private final Handler mainHandler;

    /**
     * Posts the actual delivery to the main looper and returns at once, so scheduleReceiver's try
     * only catches failures of the post itself. The runnable looks up the Application by the
     * component's package and does nothing if it is missing, leaving the timeout to finish the
     * broadcast. Otherwise it builds a new receiver instance for every broadcast, as the platform
     * does for manifest receivers.
     */
    public void dispatchReceiver(final ComponentName name, final PendingResultInfo info, final Intent intent) {
        if (mainHandler == null) {
            Log.i(logTag, "mMainHandler is null");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Application application = PluginClientHelper.getInstance().findApplication(name.getPackageName());
                if (application == null) {
                    return;
                }

                // Receivers get a receiver-restricted wrapper of the Application's base context,
                // which forbids registering receivers and binding services, as for manifest
                // receivers.
                Context context = ContextImplMirror.getReceiverRestrictedContext.invoke(application.getBaseContext());

                BroadcastReceiver.PendingResult pendingResult = info.buildPendingResult();
                // Falls back to the class that defined the Application when getClassLoader returns
                // null; the same loader is used for the intent's extras and the receiver class.
                ClassLoader cl = (application.getClassLoader() != null) ? application.getClassLoader() : application.getClass().getClassLoader();
                Intent mIntent = DockerIntents.injectClassLoader(intent, cl);
                mIntent.setExtrasClassLoader(cl);

                BroadcastReceiver receiver;
                try {
                    receiver = (BroadcastReceiver) cl.loadClass(name.getClassName()).newInstance();
                } catch (Exception e) {
                    Log.i(logTag, "ignore  " + e);
                    receiver = new EmptyReceiver();
                }

                MethodRef setPendingResult = BroadcastReceiverMirror.setPendingResult;
                Log.i(logTag, "handleReceiver  ->" + receiver + "  " + setPendingResult);
                // The receiver must hold its PendingResult before onReceive so goAsync, setResult
                // and finish inside it act on this broadcast.
                setPendingResult.invoke(receiver, pendingResult);
                synchronized (pendingResults) {
                    pendingResults.put(info.mToken, pendingResult);
                }
                try {
                    // Exceptions from the plugin's onReceive are printed and logged; delivery
                    // still goes on to finishing.
                    receiver.onReceive(context, mIntent);
                } catch (Exception e) {
                	e.printStackTrace();
                    Log.i(logTag, "handleReceiver  exception  ->" + receiver);
                }
                // The result read back after onReceive is null when the receiver called goAsync;
                // the runnable then stops, and the receiver's own finish or the timeout closes the
                // broadcast.
                BroadcastReceiver.PendingResult receiverPendingResult = BroadcastReceiverMirror.getPendingResult.invoke(receiver);
                if (receiverPendingResult == null) {
                    return;
                }
                synchronized (pendingResults) {
                    pendingResults.remove(info.mToken);
                }

                finishBroadcast(new PendingResultInfo(receiverPendingResult), DockerClient.getMyUserId());
            }

            // Removes the record and the timeout message before finishing. When no record is found,
            // for example after the timeout has already finished the broadcast, that is only logged
            // and the broadcast is not finished again.
            public void finishBroadcast(PendingResultInfo info, int reqUserId) {
                // Removing the record under the lock decides the race with the timeout: whichever
                // side removes the record finishes the broadcast, and the other finds nothing.
                BroadcastRecord broadcastRecord;
                synchronized (pendingBroadcasts) {
                    broadcastRecord = pendingBroadcasts.remove(info.mToken);
                    if (broadcastRecord == null) {
                        Log.e(logTag, "Can not find the BroadcastRecord by token: " + info.mToken);
                        return;
                    }
                }
                // Withdraws the pending timeout for this token before finishing, so the timeout
                // handler does not run for a broadcast that is already done.
                handler.removeMessages(0, info.mToken);
                info.buildPendingResult().finish();
            }
        });
    }
}
