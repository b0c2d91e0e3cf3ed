package com.dralerio.droidplugin.pm;

import com.dralerio.droidplugin.PluginApplication;

import lanrovex.IPluginService;

/**
 * The container's package and process manager as the hooks see it, in any process.
 */
public final class PluginPackageManager {

    /**
     * Holds static methods only.
     */
    private PluginPackageManager() {
    }

    /**
     * The engine binder: the host's own engine in the host process, its proxy elsewhere.
     */
    public static IPluginService getInstance() {
        // Returns whatever PluginApplication currently holds; this class keeps no reference of its
        // own.
        return PluginApplication.getPluginService();
    }
}
