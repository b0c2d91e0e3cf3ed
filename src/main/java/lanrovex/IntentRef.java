/*
 * Reflective handles on Intent's methods for putting and reading an IBinder extra.
 */
package lanrovex;

import android.content.Intent;
import android.os.IBinder;

public class IntentRef {
    public static Class Class = RefClass.init(IntentRef.class, Intent.class);
    /**
     * Pins putExtra to the overload taking a String and an IBinder.
     */
    @MethodParams({String.class, IBinder.class})
    public static MethodRef<Intent> putExtra;
    public static MethodRef<IBinder> getIBinderExtra;
}
