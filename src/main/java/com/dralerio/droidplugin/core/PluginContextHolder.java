/*
 * Keeps the plugin Application and an opaque compatibility-info object for each package, both
 * registered together by put(). The other lookups read these maps or DockerClient.
 */
package com.dralerio.droidplugin.core;

import android.app.Application;

import com.dralerio.droidplugin.client.DockerClient;

import java.util.HashMap;
import java.util.Map;

/** The plugin applications loaded in this process, by package. */
public class PluginContextHolder {
    private static final Map<String, Application> applications = new HashMap<>();
    private static final Map<String, Object> compatibilityInfos = new HashMap<>();

    /**
     * A second put for the same package replaces both values. Null values are stored as given,
     * since HashMap accepts them.
     */
    public static synchronized void put(String pkg, Application app, Object compatibilityInfo) {
        applications.put(pkg, app);
        compatibilityInfos.put(pkg, compatibilityInfo);
    }

    public static synchronized Application getApplication(String pkg) {
        return applications.get(pkg);
    }

    public static Application getApplicationByName(String pkg) {
        return getApplication(pkg);
    }

    public static synchronized Object getCompatibilityInfo(String pkg) {
        return compatibilityInfos.get(pkg);
    }

    /**
     * When the package has no registered Application, this falls back to the loader that loaded
     * this class, so an unknown package still resolves classes the container itself can see.
     */
    public static ClassLoader getClassLoader(String pkg) {
        Application app = getApplication(pkg);
        return app != null ? app.getClassLoader() : PluginContextHolder.class.getClassLoader();
    }

    /** The virtual uid of the plugin this process runs, as the container's resolvers take it. */
    public static int getCallingUid() {
        return DockerClient.getVirtualUid();
    }

    public static String getPackageName() {
        return DockerClient.getPackageName();
    }
}
