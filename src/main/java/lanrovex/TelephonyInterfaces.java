/*
 * Binds ITelephony and its Stub by class name through RefClass.init, with the Stub's asInterface
 * declared as a static method taking an IBinder.
 */
package lanrovex;

public class TelephonyInterfaces {
    public static Class Class = RefClass.init(TelephonyInterfaces.class, "com.android.internal.telephony.ITelephony");

    public static class TelephonyStub {
        public static Class Class = RefClass.init(TelephonyStub.class, "com.android.internal.telephony.ITelephony$Stub");

        @MethodParams(android.os.IBinder.class)
        public static RefStaticMethod asInterface;
    }
}
