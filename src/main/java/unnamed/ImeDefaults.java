package unnamed;

import android.content.SharedPreferences;

public final class ImeDefaults {
    public static String getDefault(SharedPreferences prefs) {
        return "OFF";
    }
}
