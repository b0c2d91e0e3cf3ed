/*
 * Reads a system property through the hidden SystemProperties class by reflection.
 */
package lanrovex;

import org.apache.commons.lang3.reflect.MethodUtils;

public class SystemPropertiesHelper {

    /** android.os.SystemProperties.get(key, def); def when it cannot be called. */
    public static String get(String key, String def) {
        try {
            // The explicit types select the two-String overload, and any failure returns def.
            return (String) MethodUtils.invokeStaticMethod(Class.forName("android.os.SystemProperties"),
                    "get", new Object[]{key, def}, new Class[]{String.class, String.class});
        } catch (Exception e) {
            return def;
        }
    }
}
