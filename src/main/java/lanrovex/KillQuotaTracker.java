package lanrovex;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Counts the plugin processes the host force-killed to free stubs, so that a burst of starts
 * cannot kill without end.
 */
class KillQuotaTracker {
    /**
     * Holds kill times in elapsedRealtime ms, in the order recorded.
     */
    private static final List<Long> kills = new ArrayList<>();

    /**
     * The kills of the last seconds seconds; older ones are forgotten.
     */
    static synchronized int getKillCount(int seconds) {
        // For seconds = 60 at 100000 ms, kills before 40000 ms are dropped. elapsedRealtime
        // ignores wall-clock changes and keeps counting in deep sleep.
        long since = SystemClock.elapsedRealtime() - seconds * 1000L;
        for (Iterator<Long> it = kills.iterator(); it.hasNext(); ) {
            if (it.next() < since) {
                it.remove();
            }
        }
        return kills.size();
    }

    /**
     * Only the time is kept; the stub name does not count.
     */
    static synchronized void recordKill(String stubProcessName) {
        kills.add(SystemClock.elapsedRealtime());
    }
}
