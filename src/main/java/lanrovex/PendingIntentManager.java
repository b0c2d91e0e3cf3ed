/*
 * Keeps one container user's PendingIntent sender records in creation order, created on request
 * and looked up, removed and counted by uid and creator package. Every method synchronizes on the
 * manager, so the list is never seen half-changed.
 */
package lanrovex;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One container user's PendingIntent senders, recorded as the container apps create them.
 */
class PendingIntentManager {
    /**
     * Creation order, duplicates allowed; each caller gets a new record even for a uid and package
     * already present.
     */
    private final List<SenderRecord> records = new ArrayList<>();

    PendingIntentManager(Context context, int userId) {
    }

    synchronized SenderRecord createSenderRecord(int uid, String callingPkg, int requestCode, String resolvedType, int flags, int type, int userId) {
        // Only uid and creator package go into the record; the other arguments do not change what
        // is stored.
        SenderRecord record = new SenderRecord(uid, callingPkg);
        records.add(record);
        return record;
    }

    /**
     * The latest record of this creator; flags and the feature id do not narrow it.
     */
    synchronized SenderRecord findSenderRecord(int uid, String callingPkg, int flags, String callingFeatureId, int userId) {
        // Scans from the end so the newest matching record wins; after two creates for uid 10001
        // and package "a", the second record is returned.
        for (int i = records.size() - 1; i >= 0; i--) {
            SenderRecord record = records.get(i);
            if (record.uid == uid && TextUtils.equals(record.callingPackage, callingPkg)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Drops the records created by cpkg, or every record when cpkg is null.
     */
    synchronized void clearSenderRecords(int cpid, String cpkg) {
        // Removal goes through the iterator so the list can shrink during the walk without a
        // ConcurrentModificationException.
        for (Iterator<SenderRecord> it = records.iterator(); it.hasNext(); ) {
            String creator = it.next().callingPackage;
            if (cpkg == null || cpkg.equals(creator)) {
                it.remove();
            }
        }
    }

    synchronized void removeSenderRecord(int cpid, String cpkg, int suid, String spkg, int userId) {
        for (Iterator<SenderRecord> it = records.iterator(); it.hasNext(); ) {
            SenderRecord record = it.next();
            // Every record matching suid and spkg goes, not only the newest, so duplicates from
            // repeated creates are dropped together.
            if (record.uid == suid && TextUtils.equals(record.callingPackage, spkg)) {
                it.remove();
            }
        }
    }

    synchronized int countSenderRecords(String spkg) {
        int count = 0;
        for (SenderRecord record : records) {
            // Counts across all uids; TextUtils.equals makes a null spkg count the records whose
            // package is null.
            if (TextUtils.equals(record.callingPackage, spkg)) {
                count++;
            }
        }
        return count;
    }
}
