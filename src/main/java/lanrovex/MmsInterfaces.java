/*
 * Binds IMms and its Stub by class name through RefClass.init, with asInterface declared as a
 * static method taking an IBinder.
 */
package lanrovex;

public class MmsInterfaces {
    public static Class Class = RefClass.init(MmsInterfaces.class, "com.android.internal.telephony.IMms");

    public static class MmsStub {
        public static Class Class = RefClass.init(MmsStub.class, "com.android.internal.telephony.IMms$Stub");

        @MethodParams(android.os.IBinder.class)
        public static RefStaticMethod asInterface;
    }
}
