package lanrovex;

import android.os.IBinder;

public class AutoFillManagerRef {
    public static Class Class = RefClass.init(AutoFillManagerRef.class, "android.view.autofill.IAutoFillManager");
    public static class AutoFillManagerStubRef {
        public static final Class Class = RefClass.init(AutoFillManagerStubRef.class, "android.view.autofill.IAutoFillManager$Stub");
        @MethodParams(IBinder.class)
        public static RefStaticMethod asInterface;
    }
}
