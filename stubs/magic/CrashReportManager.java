package magic;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Stand-in for the crash SDK's manager. It does the SDK's local work: it is the default uncaught
 * exception handler, asks the callback about each crash, writes the crash file into its dump dir
 * and calls onCrashCollected. The SDK's upload server can't be had: upload sends nothing.
 */
public class CrashReportManager implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashReportManager";
    private static CrashReportManager instance;

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;
    private volatile CrashCallback callback;
    /** The thread whose uncaught exception is being collected; its system crash report is the same crash. */
    private volatile Thread crashingThread;

    private CrashReportManager(Context context) {
        this.context = context;
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static synchronized CrashReportManager getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReportManager(context);
        }
        return instance;
    }

    public void setCallback(CrashCallback callback) {
        this.callback = callback;
    }

    public String getDumpDir() {
        return new File(context.getFilesDir(), "crash_dump").getPath();
    }

    public String getPrimaryFilePrefix() {
        return "crash_";
    }

    public String getSecondaryFilePrefix() {
        return "crash_other_";
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        crashingThread = t;
        try {
            collect(1, t, e);
        } finally {
            if (previous != null) {
                previous.uncaughtException(t, e);
            }
            crashingThread = null;
        }
    }

    /** A crash that reached the app another way (the system's crash report, reason = its stack trace). */
    public void report(int type, Object reason) {
        if (Thread.currentThread() != crashingThread) {
            collect(type, Thread.currentThread(), reason);
        }
    }

    private synchronized void collect(int type, Thread t, Object reason) {
        CrashCallback cb = callback;
        if (cb == null) {
            return;
        }
        try {
            cb.onCrash(type, t, reason);
            if (!cb.shouldHandleCrash(type, t, reason)) {
                return;
            }
            CollectorMode mode = cb.getCollectorMode(type, t, reason);
            File dir = new File(getDumpDir());
            dir.mkdirs();
            File file = new File(dir, cb.getCrashFileName(type, t, reason));
            PrintWriter out = new PrintWriter(file, "UTF-8");
            try {
                out.println("product=" + cb.getProductName());
                out.println("version=" + cb.getVersion());
                out.println("type=" + type);
                out.println("mode=" + mode);
                out.println("thread=" + t.getName());
                out.println("time=" + System.currentTimeMillis());
                for (Map.Entry<String, String> e : cb.getExtraInfo(type, t, reason).entrySet()) {
                    out.println(e.getKey() + "=" + e.getValue());
                }
                for (Map.Entry<String, String> e : cb.getAdditionalInfo(type, t, reason).entrySet()) {
                    out.println(e.getKey() + "=" + e.getValue());
                }
                out.println();
                out.println(reason instanceof Throwable ? Log.getStackTraceString((Throwable) reason) : String.valueOf(reason));
            } finally {
                out.close();
            }
            cb.onCrashCollected(type, file.getPath(), mode, t, reason);
        } catch (Throwable e) {
            Log.e(TAG, "crash not collected", e);
        }
    }

    /**
     * No crash server can be reached from this build: nothing is sent and the crash files stay in
     * the dump dir. Returns the number of files sent, which is 0.
     */
    public int upload(Map<String, String> extraInfo, boolean offlineOnly) {
        String[] files = new File(getDumpDir()).list();
        Log.i(TAG, "no crash server: nothing uploaded, " + (files == null ? 0 : files.length)
                + " crash file(s) kept in " + getDumpDir());
        return 0;
    }
}
