/*
 * Reflective handles on the framework's LoadedApk, namely its makeApplication call and its
 * mReceivers registry, plus ReceiverDispatcher's IIntentReceiver binder and wrapped receiver, so
 * code can go from a registered BroadcastReceiver to the binder broadcasts arrive through.
 */
package lanrovex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.IInterface;

import java.util.Map;

public class LoadedApkMirror {
    public static Class Class = RefClass.init(LoadedApkMirror.class, "android.app.LoadedApk");
    public static MethodRef<Application> makeApplication;
    /** Values map each receiver to its ReceiverDispatcher. */
    public static RefField<Map<Context, Map<BroadcastReceiver, Object>>> mReceivers;

    public static class ReceiverDispatcher {
        public static Class Class = RefClass.init(ReceiverDispatcher.class, "android.app.LoadedApk$ReceiverDispatcher");
        public static MethodRef<IInterface> getIIntentReceiver;
        public static RefField<BroadcastReceiver> mReceiver;
    }
}
