package lanrovex;

import android.os.IInterface;

public class AutofillManagerRef {
    public static Class Class = RefClass.init(AutofillManagerRef.class, "android.view.autofill.AutofillManager");
    public static RefField<IInterface> mService;
    public static RefStaticInt NO_SESSION;
}
