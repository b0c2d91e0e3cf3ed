package com.dralerio.droidplugin.hook.newsolution;

import android.content.Context;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.client.PluginClientHelper;
import com.dralerio.droidplugin.pm.PluginManager;
import com.qihoo.magic.plugin.DockerApplication;

import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import lanrovex.PluginProcessManager;

/** The manifest's Application in the stub process "<pkg>:Plugin1" (the name is set before it attaches). */
public class PluginProcessApp extends DockerApplication {
    @Override
    protected void attachBaseContext(Context base) {
        // The name is set before super, so DockerApplication's attach already sees the stub
        // process name.
        ShadowApplication.setProcessName(base.getPackageName() + ":Plugin1");
        // each test is a new process: the per-process singletons an earlier test left are dropped
        ReflectionHelpers.setStaticField(DockerClient.class, "instance", null);
        // Both are cleared before super.attachBaseContext, which would otherwise pick up the
        // previous test's instances.
        ReflectionHelpers.setStaticField(PluginClientHelper.class, "instance", null);
        super.attachBaseContext(base);
    }

    /** The host's part: its engine, as the main provider hands it to this process. */
    public static void startHostEngine(Context context) {
        PluginProcessManager host = new PluginProcessManager(context);
        host.init(PluginManager.getInstance(), false);
        // The private static field is replaced, so PluginApplication.getPluginService() returns
        // this engine.
        ReflectionHelpers.setStaticField(PluginApplication.class, "pluginService", host);
    }

    /** The process ends: later tests don't find this engine. */
    public static void stopHostEngine() {
        // Cleared in tearDown, so a following test only sees an engine it started itself.
        ReflectionHelpers.setStaticField(PluginApplication.class, "pluginService", null);
    }
}
