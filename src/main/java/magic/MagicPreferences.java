/*
 * Stores two boolean flags, "data_t" and "data_r", in the private "magic_data" shared preferences
 * file. Both read as false until set. Setters use commit(), which writes synchronously on the
 * calling thread, so a read right after returns the new value.
 */
package magic;

import android.content.Context;
import android.content.SharedPreferences;

public class MagicPreferences {
    public static boolean isDataTransferred(Context context) {
        SharedPreferences data = context.getSharedPreferences("magic_data", Context.MODE_PRIVATE);
        return data.getBoolean("data_t", false);
    }

    public static void setDataTransferred(Context context, boolean value) {
        SharedPreferences data = context.getSharedPreferences("magic_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putBoolean("data_t", value);
        editor.commit();
    }

    public static boolean isDataR(Context context) {
        SharedPreferences data = context.getSharedPreferences("magic_data", Context.MODE_PRIVATE);
        return data.getBoolean("data_r", false);
    }

    public static void setDataR(Context context, boolean value) {
        SharedPreferences data = context.getSharedPreferences("magic_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putBoolean("data_r", value);
        editor.commit();
    }

}
