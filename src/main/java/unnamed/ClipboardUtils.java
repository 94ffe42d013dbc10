/*
 * Reads and writes the primary clip. Only its first item is read, coerced to text, and writes
 * always replace the clip with one plain-text item.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Plain text on the system clipboard. */
public final class ClipboardUtils {

    public static boolean hasText(Context context) {
        CharSequence text = getText(context);
        // False both when there is no clip and when its text is empty.
        return text != null && text.length() > 0;
    }

    /** The clipboard's text, or null when it holds none. */
    public static CharSequence getText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // coerceToText also returns text for non-text items, such as a URI's string form.
        return clip.getItemAt(0).coerceToText(context);
    }

    public static void setText(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's label is null.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
