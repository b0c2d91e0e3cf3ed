/*
 * Declares method handles for BroadcastReceiver's pending-result accessors, with the target class
 * passed to RefClass.init at class load.
 */
package lanrovex;

import android.content.BroadcastReceiver;

public class BroadcastReceiverMirror {
    public static Class Class = RefClass.init(BroadcastReceiverMirror.class, BroadcastReceiver.class);
    public static MethodRef<Void> setPendingResult;
    public static MethodRef<BroadcastReceiver.PendingResult> getPendingResult;
}
