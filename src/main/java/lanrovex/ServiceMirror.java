package lanrovex;

import android.app.Service;

public class ServiceMirror {
    /**
     * attach has no initializer, so the ref bound while Class is initialised is never overwritten.
     */
    public static Class Class = RefClass.init(ServiceMirror.class, Service.class);
    /** attach(Context, ActivityThread, String className, IBinder token, Application, Object activityManager) */
    public static MethodRef<Void> attach;
}
