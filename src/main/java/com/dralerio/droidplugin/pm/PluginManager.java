/*
 * Keeps the container's per-user package records and answers package-manager queries for them.
 * Records are loaded lazily from install-info files under the Plugin directory and keyed
 * userId/package. Each Record lazily caches its parsed PackageInfo and intent filters under its
 * own lock. Queries read those caches and return copies carrying the container's data directory
 * and virtual uid; installs run one at a time on a single background thread, copy the APK, extract
 * native libraries, write the info file and then replace the record. Uid properties live only in
 * memory and are dropped per process when it dies.
 */
package com.dralerio.droidplugin.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.core.PluginPathHelper;
import com.dralerio.helper.DeviceAppUtils;
import com.dralerio.helper.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lanrovex.PluginInstallInfo;
import magic.Arch;
import magic.ArchiveExtractor;

/**
 * The container's packages, host side. Each container user has its own apps, installed from an
 * APK file (install type 2: the file is copied under the app's own storage,
 * PluginPathHelper.getPluginDir) or from the phone's installed copy (install type 1: the phone's
 * APK is used as it is). Each app keeps an install-info file there (DeviceAppUtils' format), so
 * the container survives a restart of the app. APKs are read with the framework
 * (PackageManager.getPackageArchiveInfo, and PackageParser for the intent filters).
 */
public class PluginManager {
    private static final String TAG = "PluginManager";
    /**
     * Install flag bits as passed to installPackage; convert is tested before replace, so a value
     * holding both, 258, is treated as a convert.
     */
    private static final int FLAG_REPLACE = 2;
    private static final int FLAG_CONVERT = 256;
    /**
     * Flags of the cached parse; a getPackageInfo request asking for anything outside them is
     * parsed afresh and not cached.
     */
    private static final int PARSE_FLAGS = PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
            | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA;
    /**
     * Component kinds, also used as the prefix of the filter-map keys, e.g.
     * "1/com.example.Receiver" for a receiver.
     */
    private static final int ACTIVITY = 0;
    private static final int RECEIVER = 1;
    private static final int SERVICE = 2;
    private static PluginManager instance;

    private final Context context;
    /**
     * By userId + "/" + package name; read from disk on first use.
     */
    private final Map<String, Record> records = new HashMap<>();
    /**
     * Set on the first load, so the directory scan happens once per instance; later installs
     * update records directly.
     */
    private boolean loaded;
    /**
     * By userId/vuid/key: the value and the pid that set it.
     */
    private final Map<String, String[]> uidProperties = new HashMap<>();
    /**
     * A single thread, so installs run strictly one after another in submission order and never
     * race on the same record.
     */
    private final ExecutorService installer = Executors.newSingleThreadExecutor();

    /**
     * The records belong to the app's storage: an Application on other storage (each test of a
     * run in one JVM) gets its own instance.
     */
    public static synchronized PluginManager getInstance() {
        Context context = PluginApplication.getAppContext();
        // Comparing files directories, not just null, swaps in a fresh instance (and so a fresh
        // lazy load) when the application context points at other storage.
        if (instance == null || !instance.context.getFilesDir().equals(context.getFilesDir())) {
            instance = new PluginManager(context);
        }
        return instance;
    }

    private PluginManager(Context context) {
        this.context = context;
    }

    /**
     * Whether the engine binder can be reached from this process.
     */
    public boolean isEnabled() {
        return PluginApplication.getPluginService() != null;
    }

    private synchronized Record record(String packageName, int userId) {
        load();
        // The key is userId + "/" + package, e.g. "0/com.example.app".
        return records.get(userId + "/" + packageName);
    }

    private synchronized void load() {
        if (!loaded) {
            loaded = true;
            // Each numeric child of Plugin is a user directory whose children are package
            // directories; any other child is taken as a package directory of user 0.
            File[] entries = new File(context.getFilesDir().getParent(), "Plugin").listFiles();
            for (File entry : entries != null ? entries : new File[0]) {
                boolean userDir = DeviceAppUtils.isNumeric(entry.getName());
                File[] packageDirs = userDir ? entry.listFiles() : new File[]{entry};
                for (File dir : packageDirs != null ? packageDirs : new File[0]) {
                    int user = userDir ? Integer.parseInt(entry.getName()) : 0;
                    // The info file's own userId and packageName form the key, not the directory
                    // names; a directory without a readable info file is skipped.
                    File infoFile = new File(PluginPathHelper.getInstallInfoPath(context, user, dir.getName()));
                    PluginInstallInfo info = infoFile.isFile() ? DeviceAppUtils.readInstallInfo(infoFile) : null;
                    if (info != null) {
                        records.put(info.userId + "/" + info.packageName, new Record(info.packageName, info.userId, info.installType,
                                info.applicationInfo.uid, info.applicationInfo.sourceDir, info.applicationInfo.nativeLibraryDir));
                    }
                }
            }
        }
    }

    private synchronized List<Record> records(int userId) {
        load();
        // A copy of the matching records is returned, so callers can iterate and parse without
        // holding this lock.
        List<Record> list = new ArrayList<>();
        for (Record r : records.values()) {
            if (r.userId == userId) {
                list.add(r);
            }
        }
        return list;
    }

    public boolean isPluginInstalled(String packageName, int userId) {
        return record(packageName, userId) != null;
    }

    /**
     * 1 = installed from the phone's copy, 2 = from an APK file, 0 = not installed.
     */
    public int getInstallType(String packageName, int userId) {
        Record r = record(packageName, userId);
        return r != null ? r.installType : 0;
    }

    /**
     * The virtual uid of the app for this user, or -1 when it is not installed.
     */
    public int getVUid(String packageName, int uid, int userId) {
        Record r = record(packageName, userId);
        return r != null ? r.vuid : -1;
    }

    /**
     * The app as the container runs it: its ApplicationInfo has the container's data directory
     * and the virtual uid. Null when it is not installed for that user.
     */
    public PackageInfo getPackageInfo(String packageName, int flags, int userId) {
        Record r = record(packageName, userId);
        if (r == null) {
            return null;
        }
        // Example: GET_ACTIVITIES|GET_SIGNATURES carries a bit outside PARSE_FLAGS, so the APK is
        // parsed again with exactly those flags; GET_ACTIVITIES alone is served from the cache.
        if ((flags & ~PARSE_FLAGS) != 0) {
            return parse(r, flags);
        }
        PackageInfo parsed = parsed(r);
        if (parsed == null) {
            return null;
        }
        // A parcel round trip gives the caller its own copy, so edits to it never reach the cached
        // PackageInfo shared by later queries.
        Parcel parcel = Parcel.obtain();
        PackageInfo info;
        try {
            parsed.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            info = PackageInfo.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
        // The cache always holds all four component arrays; those the caller did not ask for are
        // dropped from the copy.
        info.activities = (flags & PackageManager.GET_ACTIVITIES) != 0 ? info.activities : null;
        info.receivers = (flags & PackageManager.GET_RECEIVERS) != 0 ? info.receivers : null;
        info.services = (flags & PackageManager.GET_SERVICES) != 0 ? info.services : null;
        info.providers = (flags & PackageManager.GET_PROVIDERS) != 0 ? info.providers : null;
        return info;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) {
        PackageInfo info = getPackageInfo(packageName, flags, userId);
        return info != null ? info.applicationInfo : null;
    }

    private PackageInfo parsed(Record r) {
        synchronized (r) {
            // A failed parse leaves parsed null, so the next call tries again instead of caching
            // the failure.
            if (r.parsed == null) {
                r.parsed = parse(r, PARSE_FLAGS);
            }
            return r.parsed;
        }
    }

    private PackageInfo parse(Record r, int flags) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        // An app installed from the phone's copy is read through the phone's package manager
        // first, and the record's paths follow the phone's current APK and library locations.
        if (r.installType == 1) {
            try {
                info = pm.getPackageInfo(r.packageName, flags);
                r.sourceDir = info.applicationInfo.sourceDir;
                r.libraryDir = info.applicationInfo.nativeLibraryDir;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "%s is gone from the phone", r.packageName);
            }
        }
        // When the phone no longer has the app, or for an app installed from a file, the recorded
        // APK path is parsed directly.
        if (info == null && r.sourceDir != null) {
            info = pm.getPackageArchiveInfo(r.sourceDir, flags);
        }
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo ai = info.applicationInfo;
        // Whatever source was read, the app is presented with the container's paths, its own data
        // directory under the plugin dir and its virtual uid in place of the real one.
        ai.sourceDir = r.sourceDir;
        ai.publicSourceDir = r.sourceDir;
        ai.nativeLibraryDir = r.libraryDir;
        ai.dataDir = new File(PluginPathHelper.getPluginDir(context, r.userId, r.packageName), "data").getPath();
        ai.uid = r.vuid;
        // Every component points at this one patched ApplicationInfo, so they all report the same
        // uid and directories.
        for (ComponentInfo[] components : new ComponentInfo[][]{info.activities, info.receivers, info.services, info.providers}) {
            for (ComponentInfo component : components != null ? components : new ComponentInfo[0]) {
                component.applicationInfo = ai;
            }
        }
        return info;
    }

    /**
     * The intent filters of the app's activities, receivers and services, by kind + "/" + class
     * name; null when the APK cannot be parsed.
     */
    private Map<String, List<IntentFilter>> filters(Record r) {
        synchronized (r) {
            // filtersParsed is set before parsing, so a failed parse is attempted only once;
            // filters then stays null and matches falls back to the phone, or to no match.
            if (!r.filtersParsed && r.sourceDir != null) {
                r.filtersParsed = true;
                try {
                    PackageParser parser = new PackageParser();
                    parser.setCallback(new PackageParser.CallbackImpl(context.getPackageManager()));
                    PackageParser.Package pkg = parser.parsePackage(new File(r.sourceDir), 0);
                    Map<String, List<IntentFilter>> filters = new HashMap<>();
                    addFilters(filters, ACTIVITY, pkg.activities);
                    addFilters(filters, RECEIVER, pkg.receivers);
                    addFilters(filters, SERVICE, pkg.services);
                    r.filters = filters;
                } catch (Throwable e) {
                    Log.w(TAG, "no intent filters for %s: %s", r.packageName, e);
                }
            }
            return r.filters;
        }
    }

    private static void addFilters(Map<String, List<IntentFilter>> filters, int kind, List<? extends PackageParser.Component<?>> components) {
        for (PackageParser.Component<?> component : components) {
            List<IntentFilter> list = new ArrayList<>();
            for (IntentFilter filter : component.intents) {
                // Each filter is copied, so the stored map is independent of the parser's objects.
                list.add(new IntentFilter(filter));
            }
            filters.put(kind + "/" + component.className, list);
        }
    }

    /**
     * The components of this kind the intent reaches, best priority first. An app whose APK can
     * not be parsed but is installed on the phone is matched by the phone's package manager.
     */
    private List<ResolveInfo> query(int kind, Intent intent, int userId) {
        List<ResolveInfo> result = new ArrayList<>();
        ComponentName component = intent.getComponent();
        // An explicit component restricts the search to its package; otherwise the intent's
        // package does, and with neither, every record of the user is searched.
        String pkg = component != null ? component.getPackageName() : intent.getPackage();
        for (Record r : records(userId)) {
            PackageInfo info = pkg == null || pkg.equals(r.packageName) ? parsed(r) : null;
            ComponentInfo[] components = info == null ? null : kind == ACTIVITY ? info.activities : kind == RECEIVER ? info.receivers : info.services;
            if (components == null) {
                continue;
            }
            // Filters are matched only for implicit intents; an explicit one is matched by class
            // name alone.
            Map<String, IntentFilter> matches = component == null ? matches(r, kind, intent) : null;
            for (ComponentInfo c : components) {
                if (component != null ? c.name.equals(component.getClassName()) : matches.containsKey(c.name)) {
                    ResolveInfo ri = new ResolveInfo();
                    if (kind == SERVICE) {
                        ri.serviceInfo = new ServiceInfo((ServiceInfo) c);
                    } else {
                        ri.activityInfo = new ActivityInfo((ActivityInfo) c);
                    }
                    ri.filter = matches != null ? matches.get(c.name) : null;
                    // An explicitly named component has no filter, and so priority 0.
                    ri.priority = ri.filter != null ? ri.filter.getPriority() : 0;
                    result.add(ri);
                }
            }
        }
        // Highest priority first, e.g. priorities 0 and 100 come out as 100, 0; the sort is
        // stable, so equal priorities keep the record iteration order.
        Collections.sort(result, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo a, ResolveInfo b) {
                return b.priority - a.priority;
            }
        });
        return result;
    }

    private Map<String, IntentFilter> matches(Record r, int kind, Intent intent) {
        Map<String, IntentFilter> matches = new HashMap<>();
        Map<String, List<IntentFilter>> filters = filters(r);
        if (filters == null) {
            // Without parsed filters, an app installed from the phone is matched by the phone's
            // package manager, restricted to that package; GET_RESOLVED_FILTER makes it fill
            // ri.filter. An app from a file then matches nothing.
            if (r.installType == 1) {
                Intent query = new Intent(intent).setPackage(r.packageName);
                PackageManager pm = context.getPackageManager();
                int flags = PackageManager.GET_RESOLVED_FILTER;
                List<ResolveInfo> list = kind == ACTIVITY ? pm.queryIntentActivities(query, flags)
                        : kind == RECEIVER ? pm.queryBroadcastReceivers(query, flags) : pm.queryIntentServices(query, flags);
                for (ResolveInfo ri : list) {
                    matches.put(ri.activityInfo != null ? ri.activityInfo.name : ri.serviceInfo.name, ri.filter);
                }
            }
            return matches;
        }
        String prefix = kind + "/";
        for (Map.Entry<String, List<IntentFilter>> entry : filters.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                for (IntentFilter filter : entry.getValue()) {
                    // A non-negative result means a match; resolve true lets the content resolver
                    // supply the MIME type of a content URI. Only the first matching filter of
                    // each component is kept.
                    if (filter.match(context.getContentResolver(), intent, true, TAG) >= 0) {
                        matches.put(entry.getKey().substring(prefix.length()), filter);
                        break;
                    }
                }
            }
        }
        return matches;
    }

    public ActivityInfo resolveActivityInfo(int callingUid, Intent intent, int flags, int userId) {
        List<ResolveInfo> list = query(ACTIVITY, intent, userId);
        // The highest-priority match wins; an empty result gives null.
        return list.isEmpty() ? null : list.get(0).activityInfo;
    }

    public ServiceInfo resolveServiceInfo(int callingUid, Intent intent, int flags, int userId) {
        List<ResolveInfo> list = query(SERVICE, intent, userId);
        return list.isEmpty() ? null : list.get(0).serviceInfo;
    }

    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags, int userId) {
        return query(ACTIVITY, withType(intent, resolvedType), userId);
    }

    public List<ResolveInfo> queryBroadcastReceivers(int callingUid, Intent intent, String resolvedType, int flags, int userId) {
        return query(RECEIVER, withType(intent, resolvedType), userId);
    }

    private static Intent withType(Intent intent, String resolvedType) {
        // The resolved type is applied to a copy, and only when the intent has no type of its own,
        // so the caller's intent stays unchanged.
        return resolvedType != null && intent.getType() == null ? new Intent(intent).setDataAndType(intent.getData(), resolvedType) : intent;
    }

    public ProviderInfo resolveContentProvider(int callingUid, String authority, int flags, int userId) {
        for (Record r : records(userId)) {
            PackageInfo info = parsed(r);
            for (ProviderInfo provider : info != null && info.providers != null ? info.providers : new ProviderInfo[0]) {
                // The authority attribute may list several names separated by semicolons, e.g.
                // "a.one;a.two" matches both; the first provider found across records wins and is
                // returned as a copy.
                if (provider.authority != null && Arrays.asList(provider.authority.split(";")).contains(authority)) {
                    return new ProviderInfo(provider);
                }
            }
        }
        return null;
    }

    public ServiceInfo getServiceInfo(ComponentName component, int flags, int userId) {
        Record r = record(component.getPackageName(), userId);
        PackageInfo info = r != null ? parsed(r) : null;
        for (ServiceInfo service : info != null && info.services != null ? info.services : new ServiceInfo[0]) {
            if (service.name.equals(component.getClassName())) {
                // A copy is returned, so callers cannot alter the cached parse.
                return new ServiceInfo(service);
            }
        }
        return null;
    }

    public List<IntentFilter> getReceiverIntentFilters(ActivityInfo receiver, int userId) {
        Record r = record(receiver.packageName, userId);
        Map<String, List<IntentFilter>> filters = r != null ? filters(r) : null;
        // The key is RECEIVER + "/" + class, e.g. "1/com.example.Boot"; the list returned is the
        // one stored on the record.
        return filters != null ? filters.get(RECEIVER + "/" + receiver.name) : null;
    }

    /**
     * Installs from an APK file. flags: 0 = fresh install (refused when the app is already in
     * this user), 2 = update of an app installed from a file (refused for a lower version), 256 =
     * turn an app installed from the phone's copy into one installed from this file (a lower
     * version allowed). Runs in the background; the callback hears the outcome.
     */
    public void installPackage(final String apkPath, final int flags, final IPackageInstallCallback callback, final int userId) {
        // Returns at once; the outcome arrives through the callback from the installer thread.
        installer.execute(new Runnable() {
            @Override
            public void run() {
                install(apkPath, null, flags, callback, userId);
            }
        });
    }

    /**
     * Installs the phone's installed copy (its APK is used in place).
     */
    public void installPackageFromSys(final PackageInfo info, final int userId, final IPackageInstallCallback callback) {
        installer.execute(new Runnable() {
            @Override
            public void run() {
                install(null, info, 0, callback, userId);
            }
        });
    }

    private void install(String apkPath, PackageInfo sysInfo, int flags, final IPackageInstallCallback callback, int userId) {
        // pkg stays empty until the archive is read, so onFinished still fires, with "", for an
        // unreadable APK.
        String pkg = "";
        boolean ok = false;
        try {
            PackageInfo info = sysInfo != null ? sysInfo : context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            if (info != null) {
                pkg = info.packageName;
                if (callback != null) {
                    callback.onStarted(pkg);
                }
                Record old = record(pkg, userId);
                // An install from the phone's copy skips the flag rules and always proceeds,
                // replacing any existing record.
                if (sysInfo != null || isAllowed(old, info, flags)) {
                    commit(pkg, info, apkPath, old, callback, userId);
                    ok = true;
                } else {
                    Log.w(TAG, "install of %s refused (flags %d, user %d)", pkg, flags, userId);
                }
            }
        } catch (Exception e) {
            // A RemoteException from onStarted also lands here and counts as a failed install.
            Log.e(TAG, "install " + (apkPath != null ? apkPath : pkg) + " failed", e);
        }
        // onFinished is called on every path, whether success, refusal or exception, whenever a
        // callback was given.
        if (callback != null) {
            callback.onFinished(pkg, ok);
        }
    }

    private boolean isAllowed(Record old, PackageInfo archive, int flags) {
        // Example: with flags 256, an app installed from the phone (type 1) is allowed whatever
        // the versions. With flags 2 on an app from a file, installed 5 and archive 4 is refused
        // while 5 or 6 proceeds, and an installed copy that cannot be parsed lets it proceed.
        if ((flags & FLAG_CONVERT) != 0) {
            return old != null && old.installType == 1;
        }
        if ((flags & FLAG_REPLACE) != 0) {
            PackageInfo installed = old != null ? parsed(old) : null;
            return old != null && old.installType == 2 && (installed == null || archive.versionCode >= installed.versionCode);
        }
        // Flags 0 is a fresh install, allowed only when the user has no such app yet.
        return old == null;
    }

    /**
     * apkPath null: the phone's copy (install type 1), else the file is copied (install type 2).
     */
    private void commit(final String pkg, PackageInfo info, String apkPath, Record old, final IPackageInstallCallback callback, int userId)
            throws IOException, RemoteException {
        File dir = PluginPathHelper.getPluginDir(context, userId, pkg);
        // The data directory is created up front, so it exists even for an app installed from the
        // phone's copy.
        new File(dir, "data").mkdirs();
        String sourceDir = info.applicationInfo.sourceDir;
        String libraryDir = info.applicationInfo.nativeLibraryDir;
        if (apkPath != null) {
            // A new file for each install: the APK a running process of the app has mapped is
            // never written over (the old one is deleted once the new one is recorded).
            File apk = File.createTempFile("base", ".apk", dir);
            DeviceAppUtils.copyFileWithProgress(apkPath, apk.getPath(), new com.dralerio.helper.ProgressListener() {
                @Override
                public void onProgress(long percent) {
                    try {
                        if (callback != null) {
                            // The cast applies to percent before the arithmetic, and copying
                            // covers only 0..90 of the range, e.g. 50 percent copied reports 45;
                            // the final 100 is sent once the record is stored.
                            callback.onProgress(pkg, (int) percent * 9 / 10);
                        }
                    } catch (RemoteException e) {
                        Log.w(TAG, "install callback gone: " + e);
                    }
                }
            });
            File libDir = new File(dir, "lib");
            extractLibraries(apk, libDir);
            sourceDir = apk.getPath();
            libraryDir = libDir.getPath();
        }
        // An update keeps the existing virtual uid, so the app's data stays under the same uid;
        // only a new app takes the next free one.
        int vuid = old != null ? old.vuid : nextVuid(userId);
        PackageInfo recordInfo = new PackageInfo();
        recordInfo.packageName = pkg;
        recordInfo.versionName = info.versionName;
        recordInfo.versionCode = info.versionCode;
        recordInfo.applicationInfo = new ApplicationInfo(info.applicationInfo);
        recordInfo.applicationInfo.sourceDir = sourceDir;
        recordInfo.applicationInfo.nativeLibraryDir = libraryDir != null ? libraryDir : "";
        recordInfo.applicationInfo.uid = vuid;
        // The install-info file is written before the in-memory record, so a load after a restart
        // sees the same state.
        DeviceAppUtils.writeInstallInfo(recordInfo, null, PluginPathHelper.getInstallInfoPath(context, userId, pkg), apkPath != null ? 2 : 1);
        synchronized (this) {
            records.put(userId + "/" + pkg, new Record(pkg, userId, apkPath != null ? 2 : 1, vuid, sourceDir, libraryDir));
        }
        // Temp files always get a fresh name, so a replaced file-installed APK is deleted here;
        // the phone's APK of a type-1 app is never deleted.
        if (old != null && old.installType == 2 && !old.sourceDir.equals(sourceDir)) {
            new File(old.sourceDir).delete();
        }
        if (callback != null) {
            callback.onProgress(pkg, 100);
        }
    }

    /**
     * The native libraries of the first ABI this process can run that the APK has.
     */
    private static void extractLibraries(File apk, File libDir) throws IOException {
        ZipFile zip = new ZipFile(apk);
        try {
            // ABIs are tried in the device's preference order for this process's bitness; the
            // first ABI whose files are written ends the search.
            for (String abi : Arch.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS) {
                String prefix = "lib/" + abi + "/";
                boolean found = false;
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // Only .so files directly under lib/<abi>/ are taken, e.g.
                    // lib/arm64-v8a/libfoo.so becomes lib/libfoo.so in the app directory; deeper
                    // paths are skipped.
                    if (name.startsWith(prefix) && name.endsWith(".so") && name.indexOf('/', prefix.length()) < 0) {
                        // found holds the result of the last file written for this ABI.
                        found = ArchiveExtractor.writeStreamToFile(zip.getInputStream(entry), new File(libDir, name.substring(prefix.length())));
                    }
                }
                if (found) {
                    return;
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * User 0 gets 10000, 10001...; user N gets (200 + N) * 100 onward (DeviceAppUtils.getUserIdFromVuid
     * reads the user back).
     */
    private synchronized int nextVuid(int userId) {
        // Example: user 3 starts at (200 + 3) * 100 = 20300, and user 0 at 10000.
        int vuid = userId == 0 ? 10000 : (200 + userId) * 100;
        // The scan repeats until a full pass meets no collision, since stepping past one used vuid
        // can land on another seen earlier in the pass; with 10000 and 10001 taken, the result is
        // 10002.
        for (boolean used = true; used; ) {
            used = false;
            for (Record r : records(userId)) {
                if (r.vuid == vuid) {
                    used = true;
                    vuid++;
                }
            }
        }
        return vuid;
    }

    /**
     * Sizes in bytes: "app" (the APK and its libraries), "data" (the data directory without its
     * cache) and "cache"; null when the app is not installed.
     */
    public Bundle getAppStorageInfo(String packageName, int userId) {
        Record r = record(packageName, userId);
        if (r == null) {
            return null;
        }
        File data = new File(PluginPathHelper.getPluginDir(context, userId, packageName), "data");
        long cache = sizeOf(new File(data, "cache"));
        Bundle bundle = new Bundle();
        // "app" adds the APK and the extracted library directory; a null path counts as 0.
        bundle.putLong("app", sizeOf(r.sourceDir != null ? new File(r.sourceDir) : null) + sizeOf(r.libraryDir != null ? new File(r.libraryDir) : null));
        // The cache directory sits inside data, so its size is subtracted to avoid counting it
        // twice.
        bundle.putLong("data", sizeOf(data) - cache);
        bundle.putLong("cache", cache);
        return bundle;
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        // A directory's own length is counted too, then each child recursively; a missing file
        // counts as 0.
        long size = file.length();
        File[] children = file.isDirectory() ? file.listFiles() : null;
        for (File child : children != null ? children : new File[0]) {
            size += sizeOf(child);
        }
        return size;
    }

    public void clearAppData(String packageName, int userId) {
        File data = new File(PluginPathHelper.getPluginDir(context, userId, packageName), "data");
        // The data directory is deleted and recreated empty, so the app still finds it on its next
        // start.
        DeviceAppUtils.deleteFile(data.getPath());
        data.mkdirs();
    }

    /**
     * The host's engine settings (nothing in the app writes one yet, so every key is unset).
     */
    public String getConfig(String key) {
        return context.getSharedPreferences("plugin_config", Context.MODE_PRIVATE).getString(key, null);
    }

    public synchronized String getUidProperty(int vuid, int pid, String key, int userId) {
        // The key is userId/vuid/key, e.g. "0/10000/locale".
        String[] property = uidProperties.get(userId + "/" + vuid + "/" + key);
        return property != null ? property[0] : null;
    }

    public synchronized void setUidProperty(int vuid, int pid, String key, String value, int userId) {
        uidProperties.put(userId + "/" + vuid + "/" + key, new String[]{value, String.valueOf(pid)});
    }

    /**
     * The uid properties that process set die with it.
     */
    public synchronized void onPluginProcessDied(int userId, String packageName, int pid) {
        for (Iterator<Map.Entry<String, String[]>> it = uidProperties.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String[]> entry = it.next();
            // The trailing slash keeps user 1 from matching keys of user 10; only properties set
            // by this pid are removed, whatever the package.
            if (entry.getKey().startsWith(userId + "/") && entry.getValue()[1].equals(String.valueOf(pid))) {
                it.remove();
            }
        }
    }

    /**
     * One installed app of one user. installType and vuid are fixed, while sourceDir and
     * libraryDir follow the phone's copy for type 1. parsed, filtersParsed and filters are caches
     * guarded by this object's monitor.
     */
    private static class Record {
        final String packageName;
        final int userId;
        final int installType;
        final int vuid;
        String sourceDir;
        String libraryDir;
        PackageInfo parsed;
        boolean filtersParsed;
        Map<String, List<IntentFilter>> filters;

        Record(String packageName, int userId, int installType, int vuid, String sourceDir, String libraryDir) {
            this.packageName = packageName;
            this.userId = userId;
            this.installType = installType;
            this.vuid = vuid;
            this.sourceDir = sourceDir;
            this.libraryDir = libraryDir;
        }
    }
}
