/*
 * Declares reflective handles for android.view.autofill.AutofillManager: its mService binder
 * field, its static NO_SESSION int, and IAutoFillManager$Stub.asInterface, which takes an IBinder.
 * Each nested class binds its own fields to a framework class named by string through
 * RefClass.init.
 */
package lanrovex;

import android.os.IBinder;
import android.os.IInterface;

public class AutofillManagerRef {
    public static Class Class = RefClass.init(AutofillManagerRef.class, "android.view.autofill.AutofillManager");
    public static RefField<IInterface> mService;
    public static RefStaticInt NO_SESSION;

    public static class AutoFillManagerRef {
        public static Class Class = RefClass.init(AutoFillManagerRef.class, "android.view.autofill.IAutoFillManager");
        public static class AutoFillManagerStubRef {
            public static final Class Class = RefClass.init(AutoFillManagerStubRef.class, "android.view.autofill.IAutoFillManager$Stub");
            @MethodParams(IBinder.class)
            public static RefStaticMethod asInterface;
        }
    }
}
