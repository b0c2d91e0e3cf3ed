/*
 * Reflection handles for the framework's hidden ActivityThread and its nested AppBindData and
 * ProviderClientRecord. RefClass.init binds each mirror class to the named class. Members are
 * typed as Object or IInterface wherever the real framework type is hidden.
 */
package lanrovex;

import android.app.Application;
import android.os.IInterface;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ActivityThreadMirror {
    public static Class Class = RefClass.init(ActivityThreadMirror.class, "android.app.ActivityThread");
    /**
     * Static: returns the process's ActivityThread, the object the instance fields below are read
     * from.
     */
    public static RefStaticMethod<Object> currentActivityThread;
    /**
     * Holds an AppBindData. Its processName is reached through the nested mirror below.
     */
    public static RefField<Object> mBoundApplication;
    public static RefField<Application> mInitialApplication;
    /** Overloaded: the (ApplicationInfo, CompatibilityInfo) form is picked from the arguments. */
    public static MethodRef<Object> getPackageInfoNoCheck;
    /**
     * The framework's provider key and ProviderClientRecord types are hidden, so both sides are
     * kept as Object.
     */
    public static RefField<Map<Object, Object>> mProviderMap;
    /** Values are LoadedApk. */
    public static RefField<Map<String, WeakReference<Object>>> mPackages;

    public static class AppBindData {
        public static Class Class = RefClass.init(AppBindData.class, "android.app.ActivityThread$AppBindData");
        public static RefField<String> processName;
    }

    /** ProviderClientRecord before API 16; mName is absent on later releases. */
    public static class ProviderClientRecordLegacy {
        /**
         * Three mirrors bind this same class name, each declaring the fields of one range of
         * releases. Callers must pick the mirror that matches the running API level.
         */
        public static Class Class = RefClass.init(ProviderClientRecordLegacy.class, "android.app.ActivityThread$ProviderClientRecord");
        public static RefField<String> mName;
        public static RefField<IInterface> mProvider;
    }

    /** ProviderClientRecord on API 16 to 25. */
    public static class ProviderClientRecordJB {
        public static Class Class = RefClass.init(ProviderClientRecordJB.class, "android.app.ActivityThread$ProviderClientRecord");
        public static RefField<IInterface> mProvider;
        public static RefField<Object> mHolder;
    }

    /** ProviderClientRecord on API 26 and up. */
    public static class ProviderClientRecordO {
        public static Class Class = RefClass.init(ProviderClientRecordO.class, "android.app.ActivityThread$ProviderClientRecord");
        public static RefField<IInterface> mProvider;
        public static RefField<Object> mHolder;
    }
}
