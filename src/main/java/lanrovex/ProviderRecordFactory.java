/*
 * Builds the framework record that carries a ProviderInfo, choosing the holder class by SDK level.
 */
package lanrovex;

import android.app.ContentProviderHolder;
import android.content.pm.ProviderInfo;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;

/** A new ContentProviderHolder for the provider, of the class the running SDK uses. */
public final class ProviderRecordFactory {
    public static Object create(ProviderInfo info) throws ClassNotFoundException, NoSuchMethodException,
            InstantiationException, IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= 26) {
            return new ContentProviderHolder(info);
        }
        // Below API 26 the holder is a nested class of IActivityManager, reached by reflection,
        // and any lookup failure propagates as the declared exceptions.
        return Class.forName("android.app.IActivityManager$ContentProviderHolder").getConstructor(ProviderInfo.class)
                .newInstance(info);
    }
}
