/*
 * Reflection handle to the static ActivityManager.getService, which returns the activity manager's
 * binder interface.
 */
package lanrovex;

import android.app.ActivityManager;
import android.os.IInterface;

public class ActivityManagerMirror {
    public static Class Class = RefClass.init(ActivityManagerMirror.class, ActivityManager.class);
    public static RefStaticMethod<IInterface> getService;
}
