/*
 * Reflective handle to InputMethodManager's mService binder field, bound to the class through
 * RefClass.init.
 */
package lanrovex;

import android.os.IInterface;
import android.view.inputmethod.InputMethodManager;

public class InputMethodManagerRef {
    public static Class Class = RefClass.init(InputMethodManagerRef.class, InputMethodManager.class);
        public static RefField<IInterface> mService;
    }
