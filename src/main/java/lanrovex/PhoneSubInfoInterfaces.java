/*
 * Binds IPhoneSubInfo and its Stub by class name through RefClass.init, with the Stub's
 * asInterface declared as a static method taking one IBinder.
 */
package lanrovex;

@SuppressWarnings("ALL")
public class PhoneSubInfoInterfaces {
    public static Class Class = RefClass.init(PhoneSubInfoInterfaces.class, "com.android.internal.telephony.IPhoneSubInfo");

    public static class PhoneSubInfoStub {
        public static Class Class = RefClass.init(PhoneSubInfoStub.class, "com.android.internal.telephony.IPhoneSubInfo$Stub");

        @MethodParams(android.os.IBinder.class)
        public static RefStaticMethod asInterface;
    }
}
