/*
 * Reflective handle to Toast's static sService field, bound through RefClass.init.
 */
package lanrovex;

import android.os.IInterface;
import android.widget.Toast;

public class ToastRef {
    public static Class Class = RefClass.init(ToastRef.class, Toast.class);
        public static RefStaticField<IInterface> sService;
    }
