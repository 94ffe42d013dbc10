package unnamed;

import android.os.SystemClock;
import android.util.Log;

/**
 * The app's log. BaseApplication turns both flags on for a debuggable build: enabled adds timing
 * traces, debugEnabled shows the bug report row in the settings.
 */
public final class DebugLog {
    public static final String TAG = "Edit";
    public static boolean enabled = false;
    public static boolean debugEnabled = false;

    private static long traceStart;

    public static void logError(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void error(Throwable t) {
        logException(t);
    }

    public static void startTrace() {
        traceStart = SystemClock.elapsedRealtime();
    }

    public static void endTrace(String label) {
        Log.d(TAG, label + ": " + (SystemClock.elapsedRealtime() - traceStart) + " ms");
    }
}
