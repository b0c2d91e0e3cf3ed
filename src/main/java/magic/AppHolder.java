/*
 * Returns the process's Application object and caches it in a static field. The first source tried
 * is App.getApplication(); if that gives null, it falls back to a reflective call on the
 * framework's ActivityThread.
 */
package magic;

import android.app.Application;

import java.lang.reflect.Method;

public class AppHolder {
    /**
     * Caches the first non-null result, so later calls skip both lookups. A null result is not
     * stored as found, so each call retries until some source succeeds.
     */
    private static Application application;

    public static Application getApplication() {
        if(application != null)
            return application;

        application = App.getApplication();

        if(application != null) {
            return application;
        }

        application = findCurrentApplication();
        return application;
    }

    /**
     * Calls the static ActivityThread.currentApplication() through reflection. Any failure,
     * whether the class or method is missing or access is denied, is swallowed and yields null.
     */
    private static Application findCurrentApplication() {
        Application app = null;
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getDeclaredMethod("currentApplication");
            method.setAccessible(true);
            app = (Application)method.invoke(null);
        }
        catch (Throwable e){}

        return app;
    }
}
