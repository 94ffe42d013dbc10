/*
 * Turns settings and theme attributes into values the UI uses. applyTheme maps the stored "theme"
 * string onto one of three styles and must run before the activity inflates its views. The
 * attribute helpers each read a single attribute through a one-entry TypedArray. They recycle it
 * in a finally block, so it is released even on return.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import com.draravel.edit.R;

public final class ThemeUtils {

    /** Sets the theme stored under "theme" (THEME_LIGHT, THEME_DARK or THEME_BLACK); call before setContentView. */
    public static void applyTheme(Activity activity) {
        // Any value other than the dark or black name, including an unknown string, falls through
        // to the light theme.
        String theme = PreferenceManager.getDefaultSharedPreferences(activity).getString("theme", "THEME_LIGHT");
        if ("THEME_DARK".equals(theme)) {
            activity.setTheme(R.style.Theme_Dark);
        } else if ("THEME_BLACK".equals(theme)) {
            activity.setTheme(R.style.Theme_Black);
        } else {
            activity.setTheme(R.style.Theme_Light);
        }
    }

    /** Wide screens show the content on a shadowed card, others a shadow under the action bar. */
    public static boolean useContentShadow(Context context) {
        // The bound is inclusive: a width of exactly 600dp counts as wide.
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    public static Drawable getAttrDrawable(Context context, int attr) {
        // The array holds only the requested attribute, so index 0 is that attribute.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Yields 0 when the current theme does not define the attribute.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static boolean isLightTheme(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.isLightTheme});
        try {
            // Yields false when the theme does not set the attribute.
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    public static boolean isFullScreen(Window window) {
        // Tests only the FLAG_FULLSCREEN bit of the window's layout flags; other flags do not
        // matter.
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
