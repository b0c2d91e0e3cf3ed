package lanrovex;

import android.content.ComponentName;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.dralerio.droidplugin.pm.PluginManager;
import com.dralerio.helper.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One container user's broadcasts. A container app's manifest receiver is reached by the wrapped
 * component broadcast its process listens for (DockerIntents.wrapComponentIntent, registered by
 * PluginClientHelper.initAppStaticReceivers); when that process is not running it is started and
 * gets the broadcast once its Application exists. Receivers the apps register at run time are
 * recorded here and reached by the wrapped package broadcast (DockerIntents.wrapPackageIntent).
 */
class ReceiverManager {
    private static final String TAG = "ReceiverManager";
    private final Context context;
    private final PluginManager pluginManager;
    private final PluginProcessManager processManager;
    private final int userId;
    /**
     * Each record is {pid, packageName, IntentFilter, receiver binder}; read and changed only
     * while holding this.
     */
    private final List<Object[]> receivers = new ArrayList<>();
    /**
     * Each record is {packageName, processName, wrapped intent, permission}, kept until that
     * process reports onApplicationCreate; guarded by this.
     */
    private final List<Object[]> pending = new ArrayList<>();

    ReceiverManager(Context context, PluginManager pluginManager, PluginProcessManager processManager, int userId) {
        this.context = context;
        this.pluginManager = pluginManager;
        this.processManager = processManager;
        this.userId = userId;
    }

    /**
     * No sticky broadcast is kept, so there is no sticky intent to hand back.
     */
    synchronized Intent registerReceiver(int pid, String packageName, String processName, IntentFilter filter, IBinder receiver,
                                         String perm, String scheduler) {
        receivers.add(new Object[]{pid, packageName, filter, receiver});
        return null;
    }

    synchronized void unregisterReceiver(String action, String pkg, IBinder receiver) {
        for (Iterator<Object[]> it = receivers.iterator(); it.hasNext(); ) {
            Object[] record = it.next();
            // Receivers match by binder identity; a null pkg drops that binder's records for every
            // package. The action takes no part in the match.
            if (record[3] == receiver && (pkg == null || pkg.equals(record[1]))) {
                it.remove();
            }
        }
    }

    synchronized void removeReceivers(int pid) {
        for (Iterator<Object[]> it = receivers.iterator(); it.hasNext(); ) {
            // The Integer is unboxed before ==, so pids compare by value.
            if ((Integer) it.next()[0] == pid) {
                it.remove();
            }
        }
    }

    /**
     * Sends to the given manifest receivers, or to every matching one when send is null (then
     * also to the matching registered receivers). Returns the number of receivers reached.
     */
    int broadcastIntent(int pid, Intent intent, IBinder result, String resultData, List<ResolveInfo> send, Bundle resultExtras,
                        String[] perm, boolean serialized) {
        // Only the first permission goes on, as sendBroadcast takes one.
        String permission = perm != null && perm.length > 0 ? perm[0] : null;
        List<ResolveInfo> targets = send != null ? send : pluginManager.queryBroadcastReceivers(-2, intent, null, 0, userId);
        int count = 0;
        for (ResolveInfo target : targets) {
            ActivityInfo receiver = target.activityInfo;
            // A receiver with no process name of its own runs in the process named after its
            // package.
            String processName = receiver.processName != null ? receiver.processName : receiver.packageName;
            Intent wrapped = DockerIntents.wrapComponentIntent(Process.myUid(), new ComponentName(receiver.packageName, receiver.name),
                    intent, userId);
            if (processManager.getAliveClient(receiver.packageName, pid, userId, processName) != null) {
                context.sendBroadcast(wrapped, permission);
            } else {
                // Queued before the process is started, so an onApplicationCreate from the new
                // process already finds it.
                synchronized (this) {
                    pending.add(new Object[]{receiver.packageName, processName, wrapped, permission});
                }
                processManager.startProviderProcess(receiver.packageName, processName, userId);
            }
            // A queued receiver counts as reached even though its broadcast has not gone out yet.
            count++;
        }
        if (send == null) {
            // One wrapped package broadcast serves all matching registered receivers; each match
            // adds to the count.
            int registered = countRegistered(intent);
            if (registered > 0) {
                context.sendBroadcast(DockerIntents.wrapPackageIntent(Process.myUid(), intent.getPackage(), context.getPackageName(),
                        intent, userId), permission);
                count += registered;
            }
        }
        // The result receiver is told at once with code 0, without waiting for the receivers.
        if (result != null) {
            try {
                IIntentReceiver.Stub.asInterface(result).performReceive(intent, 0, resultData, resultExtras, serialized, false, userId);
            } catch (RemoteException e) {
                Log.w(TAG, "result receiver gone: " + e);
            }
        }
        return count;
    }

    private synchronized int countRegistered(Intent intent) {
        int count = 0;
        for (Object[] record : receivers) {
            // A package-scoped intent counts only receivers registered by that package.
            if ((intent.getPackage() == null || intent.getPackage().equals(record[1]))
                    && ((IntentFilter) record[2]).match(context.getContentResolver(), intent, true, TAG) >= 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The Application of this app process exists: the broadcasts waiting for it go out.
     */
    void onApplicationCreate(String packageName, String processName) {
        // Matches are taken out under the lock and sent after it is released, so sendBroadcast
        // never runs while this is held.
        List<Object[]> ready = new ArrayList<>();
        synchronized (this) {
            for (Iterator<Object[]> it = pending.iterator(); it.hasNext(); ) {
                Object[] record = it.next();
                if (record[0].equals(packageName) && record[1].equals(processName)) {
                    ready.add(record);
                    it.remove();
                }
            }
        }
        for (Object[] record : ready) {
            context.sendBroadcast((Intent) record[2], (String) record[3]);
        }
    }
}
