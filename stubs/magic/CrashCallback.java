package magic;

import java.util.Map;

/**
 * Stand-in for the crash SDK's callback: CrashReportManager asks it about each crash (type 1 = an
 * uncaught Java exception, reason = the Throwable or a stack-trace String).
 */
public interface CrashCallback {

    String getProductName();

    String getVersion();

    boolean isDebugMode();

    Map<String, String> getExtraInfo(int type, Thread t, Object reason);

    Map<String, String> getAdditionalInfo(int type, Thread t, Object reason);

    void onCrash(int type, Thread t, Object reason);

    boolean shouldHandleCrash(int type, Thread t, Object reason);

    CollectorMode getCollectorMode(int type, Thread t, Object reason);

    String getCrashFileName(int type, Thread t, Object reason);

    void onCrashCollected(int type, String dumpfile, CollectorMode mode, Thread t, Object reason);

    void onResults(int[] rets, int[] len, int[] level);
}
