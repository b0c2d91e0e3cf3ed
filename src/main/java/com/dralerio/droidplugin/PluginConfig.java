package com.dralerio.droidplugin;

/**
 * Plain statics: each process holds its own copy of every setting.
 */
public class PluginConfig {
    /** A plugin's shortcut broadcast, once rewritten to open the container, goes on to the launcher. */
    public static boolean forwardShortcutBroadcast = true;
}
