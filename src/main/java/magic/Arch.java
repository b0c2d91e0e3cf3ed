/*
 * Decides once whether the current process runs as 64-bit and caches the answer for the life of
 * the process. Callers only use is64Bit(); detection is guarded by double-checked locking.
 */
package magic;

import android.os.Build;

import java.lang.reflect.Method;

public class Arch {
    /**
     * A null value means detection has not run yet. Volatile makes a value written inside the lock
     * visible to readers that skip the lock.
     */
    private static volatile Boolean cached64Bit;

    private static final byte[] lock = new byte[0];

    public static boolean is64Bit() {
        if (cached64Bit != null)
            return cached64Bit;

        synchronized (lock) {
            // Checked again under the lock so that two threads racing past the first check run
            // detection only once.
            if (cached64Bit != null)
                return cached64Bit;

            // A false result caused by a detection failure is cached like a real answer and is
            // never retried.
            cached64Bit = detect64Bit();
            return cached64Bit;
        }
    }

    /**
     * On API 23+ this uses the public Process.is64Bit(). On API 21–22 it reflectively calls
     * VMRuntime.getRuntime().is64Bit(). Older levels, any exception, or a non-Boolean result all
     * give false.
     */
    private static boolean detect64Bit() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return android.os.Process.is64Bit();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Class<?> runtimeClass = Class.forName("dalvik.system.VMRuntime");
                if (runtimeClass == null)
                    return false;

                Method getRuntimeMethod = runtimeClass.getDeclaredMethod("getRuntime");
                if (getRuntimeMethod == null)
                    return false;

                Object runtimeObj = getRuntimeMethod.invoke(null);
                if (runtimeObj == null)
                    return false;

                Method is64BitMethod = runtimeClass.getDeclaredMethod("is64Bit");
                if (is64BitMethod == null)
                    return false;

                Object result = is64BitMethod.invoke(runtimeObj);
                if (result instanceof Boolean)
                    return (Boolean)result;
            }
        }
        catch (Throwable e) {}

        return false;
    }
}
