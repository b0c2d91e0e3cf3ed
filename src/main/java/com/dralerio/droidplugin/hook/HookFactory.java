/*
 * Holds one process-wide on/off flag that starts on. It is volatile, so a change from any thread
 * reaches the next hooked call.
 */
package com.dralerio.droidplugin.hook;

/** The global switch every BinderHook honours. */
public class HookFactory {
    private static final HookFactory INSTANCE = new HookFactory();

    private volatile boolean hookEnable = true;

    public static HookFactory getInstance() {
        return INSTANCE;
    }

    public void setHookEnable(boolean enable) {
        hookEnable = enable;
    }

    public boolean isHookEnable() {
        return hookEnable;
    }
}
