/*
 * Binds ITelephonyRegistry and its Stub by class name through RefClass.init, with the Stub's
 * asInterface declared as a static method taking one IBinder argument.
 */
package lanrovex;

@SuppressWarnings("ALL")
public class TelephonyRegistryInterfaces {
    public static Class Class = RefClass.init(TelephonyRegistryInterfaces.class, "com.android.internal.telephony.ITelephonyRegistry");

    public static class TelephonyRegistryStub {
        public static Class Class = RefClass.init(TelephonyRegistryStub.class, "com.android.internal.telephony.ITelephonyRegistry$Stub");

        @MethodParams(android.os.IBinder.class)
        public static RefStaticMethod asInterface;
    }
}
