package unnamed;

import android.util.Log;

/** The app's usage events. There is no analytics service here, so each event goes to the log. */
public final class Analytics {
    public static final String TAG = "Analytics";

    public static void logEvent(String event, String value) {
        Log.i(TAG, event + ": " + value);
    }
}
