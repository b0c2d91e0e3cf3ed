package lanrovex;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import com.dralerio.droidplugin.pm.ProcessStubInfo;
import com.dralerio.helper.DeviceAppUtils;
import com.dralerio.helper.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the stub processes declared in the host manifest ("<pkg>:Plugin<N>", each with stub
 * activities, one stub service and one stub provider) to container app processes. The stubs are
 * one set for all container users, so the assignments are shared; each user's resolver is a view
 * with that user id. A stub stays assigned to its target process until the process dies.
 */
class ComponentResolver {
    private static final String TAG = "ComponentResolver";
    /**
     * By stub process name, in manifest order.
     */
    private static final Map<String, Stub> stubs = new LinkedHashMap<>();
    /**
     * The host Application the assignments belong to; a new one (a new host process) starts
     * with every stub free.
     */
    private static Context stubsContext;
    /**
     * Only the user id is per view; the stub map and its context are static and shared.
     */
    private int userId;

    ComponentResolver init(Context context, int userId) {
        this.userId = userId;
        // The reload happens under the same lock as every lookup, so no resolve ever sees a
        // half-loaded map.
        synchronized (stubs) {
            // Compared by identity: the same context keeps the current assignments, while any
            // other context drops all of them.
            if (stubsContext != context) {
                stubsContext = context;
                stubs.clear();
                loadStubs(context);
            }
        }
        return this;
    }

    private static void loadStubs(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
            String prefix = context.getPackageName() + ":Plugin";
            // PackageInfo arrays are null when the manifest declares none of that kind; the
            // exception is caught below and stops loading the remaining kinds.
            for (ActivityInfo activity : info.activities) {
                if (activity.processName.startsWith(prefix)) {
                    stub(activity.processName).activities.add(activity);
                }
            }
            for (ServiceInfo service : info.services) {
                if (service.processName.startsWith(prefix)) {
                    // One service per stub process: a later one with the same process name
                    // replaces the earlier.
                    stub(service.processName).service = service;
                }
            }
            for (ProviderInfo provider : info.providers) {
                if (provider.processName.startsWith(prefix)) {
                    stub(provider.processName).provider = provider;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "no stubs in the manifest", e);
        }
    }

    private static Stub stub(String processName) {
        Stub stub = stubs.get(processName);
        if (stub == null) {
            stub = new Stub(processName);
            stubs.put(processName, stub);
        }
        return stub;
    }

    /**
     * The stub already serving this user's target process, else the first free one (now assigned
     * to it), else null.
     */
    ResolveResult resolveStub(String processName, String packageName) {
        synchronized (stubs) {
            Stub free = null;
            for (Stub stub : stubs.values()) {
                // The user must match too, so the same process name under another user takes a
                // separate stub.
                if (stub.userId == userId && processName.equals(stub.targetProcessName)) {
                    return new ResolveResult(stub);
                }
                // Keeps the first free stub in manifest order but goes on scanning, since an
                // existing assignment may come later.
                if (free == null && stub.targetProcessName == null) {
                    free = stub;
                }
            }
            if (free == null) {
                return null;
            }
            // Assigned while still holding the lock, so two callers never take the same free stub.
            free.assign(userId, processName, packageName);
            return new ResolveResult(free);
        }
    }

    void assignStub(int stubId, String targetProc) {
        synchronized (stubs) {
            for (Stub stub : stubs.values()) {
                if (stub.id == stubId) {
                    // Takes the stub for this user whatever it held before, keeping the package
                    // name from the last assign.
                    stub.assign(userId, targetProc, stub.packageName);
                }
            }
        }
    }

    void releaseStub(int stubId, String targetProc) {
        synchronized (stubs) {
            for (Stub stub : stubs.values()) {
                // Releases only on a full match of id, user and target, so a late release after
                // reassignment leaves the stub alone.
                if (stub.id == stubId && stub.userId == userId && targetProc.equals(stub.targetProcessName)) {
                    stub.assign(-1, null, null);
                }
            }
        }
    }

    /**
     * The N of "<pkg>:Plugin<N>".
     */
    static int getStubId(String stubProcessName) {
        String digits = stubProcessName != null ? DeviceAppUtils.getTrailingDigits(stubProcessName) : null;
        // A name ending in 12 gives 12; a null name or no trailing digits gives -1. Digits beyond
        // the int range make parseInt throw.
        return digits != null ? Integer.parseInt(digits) : -1;
    }

    /**
     * The container app a stub process is assigned to, or null.
     */
    static ProcessStubInfo getStubInfo(String stubProcessName) {
        synchronized (stubs) {
            Stub stub = stubs.get(stubProcessName);
            if (stub == null || stub.targetProcessName == null) {
                return null;
            }
            // A snapshot taken under the lock; later reassignments do not change it.
            return new ProcessStubInfo(stubProcessName, stub.targetProcessName, stub.packageName, stub.userId);
        }
    }

    private static class Stub {
        final String processName;
        final int id;
        final List<ActivityInfo> activities = new ArrayList<>();
        ServiceInfo service;
        ProviderInfo provider;
        /**
         * A user of -1 with a null target marks a free stub, which is what releaseStub restores.
         */
        int userId = -1;
        String targetProcessName;
        String packageName;

        Stub(String processName) {
            this.processName = processName;
            this.id = getStubId(processName);
        }

        void assign(int userId, String targetProcessName, String packageName) {
            Log.i(TAG, "stub %s -> %s (user %d)", processName, targetProcessName, userId);
            this.userId = userId;
            this.targetProcessName = targetProcessName;
            this.packageName = packageName;
        }
    }

    /**
     * One stub process's components. The stub activities differ in window traits only, told by
     * their class names (StubActivity$Standard<N>, $Translucent<N>, $Landscape<N>,
     * $TranslucentLandscape<N>).
     */
    static class ResolveResult {
        final String stubProcessName;
        final ServiceInfo serviceInfo;
        private final Stub stub;

        ResolveResult(Stub stub) {
            this.stub = stub;
            this.stubProcessName = stub.processName;
            this.serviceInfo = stub.service;
        }

        ProviderInfo getProviderInfo() {
            return stub.provider;
        }

        ActivityInfo getActivityInfo() {
            return selectActivityInfo(false, false);
        }

        ActivityInfo selectActivityInfo(boolean translucent, boolean landscape) {
            for (ActivityInfo info : stub.activities) {
                // "$Translucent" keeps its '$' but "Landscape" does not, so $TranslucentLandscape
                // counts as both translucent and landscape.
                if (info.name.contains("$Translucent") == translucent && info.name.contains("Landscape") == landscape) {
                    return info;
                }
            }
            // Without an exact match, the first declared activity is used; null if the process has
            // no stub activities.
            return stub.activities.isEmpty() ? null : stub.activities.get(0);
        }
    }
}
