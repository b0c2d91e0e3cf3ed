/*
 * Binds ISub and its Stub by class name through RefClass.init, with asInterface declared as a
 * static method taking an IBinder.
 */
package lanrovex;

public class SubInterfaces {
    public static Class Class = RefClass.init(SubInterfaces.class, "com.android.internal.telephony.ISub");

    public static class SubStub {
        public static Class Class = RefClass.init(SubStub.class, "com.android.internal.telephony.ISub$Stub");

        @MethodParams(android.os.IBinder.class)
        public static RefStaticMethod asInterface;
    }
}
