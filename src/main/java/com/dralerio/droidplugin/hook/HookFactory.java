package com.dralerio.droidplugin.hook;

import com.dralerio.droidplugin.hook.newsolution.BinderHook;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registry of the installed hooks and the global switch every BinderHook honours. */
public class HookFactory {
    private static final HookFactory INSTANCE = new HookFactory();

    /** Installed hooks by service name or provider authority (a later one replaces an earlier one). */
    private final Map<String, BinderHook> hooks = new ConcurrentHashMap<>();
    private volatile boolean hookEnable = true;

    public static HookFactory getInstance() {
        return INSTANCE;
    }

    public void register(String name, BinderHook hook) {
        hooks.put(String.valueOf(name), hook);
    }

    public void setHookEnable(boolean enable) {
        hookEnable = enable;
    }

    public boolean isHookEnable() {
        return hookEnable;
    }
}
