/*
 * Reads and writes IBinder values in a Bundle. On API 18 (JELLY_BEAN_MR2) and later it calls the
 * public getBinder and putBinder. On older releases it invokes the hidden getIBinder and
 * putIBinder methods of android.os.Bundle through reflection. Failures on the reflective path are
 * logged and swallowed, so getBinder returns null and putBinder leaves the bundle unchanged.
 */
package magic;

import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class BundleCompat
{
    private static final String TAG;

    static
    {
        TAG = "ee";
    }

    public static IBinder getBinder(Bundle bundle, String key)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            return bundle.getBinder(key);
        }
        try
        {
            Method method = Class.forName("android.os.Bundle").getDeclaredMethod("getIBinder", String.class);
            method.setAccessible(true);
            return (IBinder)method.invoke(bundle, key);
        }
        catch(Exception exception)
        {
            // A missing method or a failed invocation lands here, so callers cannot tell an absent
            // key from a failed lookup: both give null.
            Log.e(TAG, "" + exception);
            return null;
        }
    }

    public static void putBinder(Bundle bundle, String key, IBinder binder)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            bundle.putBinder(key, binder);
        else
            try
            {
                Method method = Class.forName("android.os.Bundle").getDeclaredMethod("putIBinder", String.class, IBinder.class);
                method.setAccessible(true);
                method.invoke(bundle, key, binder);
            }
            catch(Exception exception)
            {
                Log.e(TAG, "" + exception);
            }
    }

}
