/*
 * Binds ISms and its Stub by class name through RefClass.init, with the Stub's asInterface
 * declared as a static method taking an IBinder.
 */
package lanrovex;

@SuppressWarnings("ALL")
public class SmsInterfaces {
    public static Class Class = RefClass.init(SmsInterfaces.class, "com.android.internal.telephony.ISms");

    public static class SmsStub {
        public static Class Class = RefClass.init(SmsStub.class, "com.android.internal.telephony.ISms$Stub");

        @MethodParams(android.os.IBinder.class)
        public static RefStaticMethod asInterface;
    }
}
