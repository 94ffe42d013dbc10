package unnamed;

import android.content.SharedPreferences;

/** One indentation unit, from the choice stored under "indentation": "TAB", "2", "4" or "8" spaces. */
public class IndentSettings {
    public final boolean useTab;
    /** Spaces per unit; for a tab, the spaces one tab stands for. */
    public final int size;

    public IndentSettings(String value) {
        useTab = "TAB".equals(value);
        size = useTab ? 4 : Integer.parseInt(value);
    }

    public static IndentSettings fromPreferences(SharedPreferences prefs) {
        return new IndentSettings(prefs.getString("indentation", "4"));
    }

    public String getIndentString() {
        if (useTab) {
            return "\t";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
