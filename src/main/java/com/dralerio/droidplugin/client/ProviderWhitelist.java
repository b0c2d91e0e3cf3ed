package com.dralerio.droidplugin.client;

import com.dralerio.droidplugin.PluginApplication;

/** Packages whose providers are left unwrapped: the host's own (its other providers are skipped by authority). */
public class ProviderWhitelist {
    private static final ProviderWhitelist INSTANCE = new ProviderWhitelist();

    public static ProviderWhitelist getInstance() {
        return INSTANCE;
    }

    public boolean isWhitelisted(String pkg) {
        // Compares with the host's package name; a null package is never whitelisted.
        return PluginApplication.getAppContext().getPackageName().equals(pkg);
    }
}
