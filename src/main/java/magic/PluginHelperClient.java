/*
 * Thin wrappers that send requests to a content provider in the app's own package, under the
 * authority of the package name plus ".dkplugin_helper", via ContentResolver.call. Each call
 * returns quietly on a null context and logs any exception instead of throwing.
 */
package magic;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/*
 * 插件辅助工具
 */
public class PluginHelperClient {
    private static final String TAG = "es";

    /**
     * Sends the keys under "paras" and returns the provider's reply Bundle. Returns null on null
     * arguments or on failure.
     */
    public static Bundle getKeysValues(Context context, ArrayList<String> keys) {
        if (context != null && keys != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("paras", keys);
                return context.getContentResolver().call(Uri.parse("content://" + context.getPackageName()+".dkplugin_helper"),
                        "get_keys_values", null, bundle);
            } catch (Exception e) {
                Log.e(TAG, e+"");
            }
        }
        return null;
    }

    /**
     * A null or empty key is skipped without contacting the provider.
     */
    public static void setBooleanValue(Context context, String key, boolean value) {
        if (context != null && !TextUtils.isEmpty(key)) {
            try {
                Bundle bundle = new Bundle();
                bundle.putBoolean(key, value);
                context.getContentResolver().call(Uri.parse("content://" + context.getPackageName()+".dkplugin_helper"),
                        "set_key_value", null, bundle);
            } catch (Exception e) {
                Log.e(TAG, e+"");
            }
        }
    }

    /**
     * Forwards the whole bundle with the same method name as setBooleanValue, so several values
     * can be set in one call.
     */
    public static void setValues(Context context, Bundle bundle) {
        if (context != null && bundle != null) {
            try {
                context.getContentResolver().call(Uri.parse("content://" + context.getPackageName()+".dkplugin_helper"),
                        "set_key_value", null, bundle);
            } catch (Exception e) {
                Log.e(TAG, e+"");
            }
        }
    }

    public static void launchPlugin(Context context, String packageName, int userId, IBinder installCallback) {
        if (context != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("pkg_name", packageName);
                bundle.putInt("user_id", userId);

                // The callback binder travels in the same Bundle under "host_callback".
                // packageName is not checked for null here.
                BundleCompat.putBinder(bundle, "host_callback", installCallback);
                context.getContentResolver().call(Uri.parse("content://" + context.getPackageName()+".dkplugin_helper"),
                        "launch_with_no_callback", "", bundle);
            } catch (Exception e) {
                Log.e(TAG, e+"");
            }
        }
    }

}
