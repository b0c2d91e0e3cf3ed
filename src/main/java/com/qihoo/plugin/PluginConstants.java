package com.qihoo.plugin;

/**
 * Authorities here must equal the manifest's; a mismatch leaves clients without the engine binder.
 */
public class PluginConstants {
    /**
     * The engine's main provider (PluginApplication.MainProvider), which hands out the engine
     * binder; declared in AndroidManifest.xml.
     */
    public static final String MAIN_AUTHORITY = "com.quxing.fenshen32.lanrovex.main.i";
}
