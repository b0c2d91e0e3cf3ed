package magic;

import android.content.Context;

/**
 * Set-up run before the plugin framework attaches, in packages other than the BASE32 one, so
 * never in this build. Nothing in the code shows more to set up than DockerApplication does.
 */
public class PluginSetup {
    /**
     * Has no effect, so callers need no ordering around it.
     */
    public static void setup(Context base) {
    }
}
