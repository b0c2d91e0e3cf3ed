/*
 * Reflective handles on the activity manager's ContentProviderHolder, giving a holder's
 * ProviderInfo and provider binder; the framework class name is chosen by SDK level when the
 * nested class loads.
 */
package lanrovex;

import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.IInterface;

public class IActivityManagerMirror {

    /** The holder moved out of IActivityManager in API 26. */
    public static class ContentProviderHolder {
        public static Class Class = RefClass.init(ContentProviderHolder.class, Build.VERSION.SDK_INT >= 26
                ? "android.app.ContentProviderHolder" : "android.app.IActivityManager$ContentProviderHolder");
        public static RefField<ProviderInfo> info;
        public static RefField<IInterface> provider;
    }
}
