/*
 * Reads values out of a Bundle without letting lookup failures reach the caller. A null bundle, a
 * missing key or any thrown exception all come back as null.
 */
package magic;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import java.util.ArrayList;

public class BundleUtils {
    public static <T extends Parcelable> T getParcelable(Bundle bundle, String key) {
        T t = null;
        try {
            if(bundle != null)
                t = bundle.getParcelable(key);
        } catch (Exception e) {}

        return t;
    }

    /**
     * No null check on the bundle: a null bundle throws inside the try, and the catch turns that
     * into a null return.
     */
    public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(Bundle bundle, String key){
        ArrayList<T> list = null;
        try {
            list = bundle.getParcelableArrayList(key);
        } catch (Exception e) {}

        return list;
    }

    public static IBinder getBinder(Bundle bundle, String key) {
        if(bundle == null)
            return null;

        try {
            // The Bundle read is delegated to BundleCompat. Any exception it raises becomes a null
            // return, the same as a missing bundle.
            return BundleCompat.getBinder(bundle, key);
        }
        catch (Exception e) {
            return null;
        }
    }

    public static String getString(Bundle bundle, String key) {
        String t = null;
        try {
            if(bundle != null)
                t = bundle.getString(key);
        } catch (Exception e) {}

        return t;
    }
}
