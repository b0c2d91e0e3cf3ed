/*
 * Reflection handle to the static ActivityManagerNative.getDefault, the activity manager interface
 * on older releases.
 */
package lanrovex;

import android.os.IInterface;

public class ActivityManagerNativeMirror {
    public static Class Class = RefClass.init(ActivityManagerNativeMirror.class, "android.app.ActivityManagerNative");
    public static RefStaticMethod<IInterface> getDefault;
}
