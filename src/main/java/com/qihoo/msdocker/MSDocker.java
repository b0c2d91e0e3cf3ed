package com.qihoo.msdocker;

import com.dralerio.droidplugin.pm.PluginPackageManager;

import lanrovex.IPluginService;
import magic.Arch;

/**
 * The engine's switches (DockerApplication sets them before the engine starts) and its entry
 * point for the app layer.
 */
public class MSDocker {
    public static boolean isShareEnabled;
    /**
     * A broadcast for a container app that is not running starts its process first.
     */
    public static boolean isPreloadWhenBroadcastEnabled;
    public static String sHostPackageNamOfExternalInstallPlugin;
    public static boolean isShareLoginPayAcrossUserEnabled;
    public static String thirdSelectAppPkg;
    public static String thirdSelectAppActivity;
    /**
     * On unless DockerApplication turns it off (the only write the app makes).
     */
    public static boolean isMultipleDeviceEnabled = true;
    public static boolean isHideAppInfoInTaskDescription;
    /**
     * Null: no sdcard redirection.
     */
    public static String sSdcardRedirectionDir;
    /**
     * 1 and up let AuthorityFilter block the device-id services, authorities and actions while
     * multiple-device mode is on; nothing in the app changes it.
     */
    public static int multipleDeviceEnabledLevel = 1;
    /**
     * Read once, when the class loads.
     */
    public static boolean is64BitApp = Arch.is64Bit();

    /**
     * The engine (install, query and run container apps), from any process.
     */
    public static IPluginService pluginManager() {
        // The same object PluginPackageManager.getInstance returns: the engine itself in the host
        // process, its proxy elsewhere.
        return PluginPackageManager.getInstance();
    }
}
