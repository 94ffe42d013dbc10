package unnamed;

import android.content.SharedPreferences;

/** The default of the "imeBehavior" setting. */
public final class ImeDefaults {

    /** "OFF", the entry the settings label as the default. */
    public static String getDefault(SharedPreferences prefs) {
        return "OFF";
    }
}
