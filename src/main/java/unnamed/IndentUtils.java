package unnamed;

import android.text.Selection;

public final class IndentUtils {

    /** Adds one indentation unit at the start of every line the selection touches. */
    public static void indent(TextBuffer buffer, IndentSettings settings) {
        String unit = settings.getIndentString();
        int[] lines = getSelectedLines(buffer);
        for (int line = lines[1]; line >= lines[0]; line--) {
            buffer.insert(buffer.getLineStart(line), unit);
        }
    }

    public static boolean canIndent(TextBuffer buffer) {
        return buffer != null && Selection.getSelectionStart(buffer) >= 0 && Selection.getSelectionEnd(buffer) >= 0;
    }

    /**
     * First and last line the selection touches. A selection that ends at the start of a line does
     * not touch that line.
     */
    static int[] getSelectedLines(TextBuffer buffer) {
        int start = Math.min(Selection.getSelectionStart(buffer), Selection.getSelectionEnd(buffer));
        int end = Math.max(Selection.getSelectionStart(buffer), Selection.getSelectionEnd(buffer));
        int first = buffer.getLineForOffset(start);
        int last = buffer.getLineForOffset(end);
        if (last > first && buffer.getLineStart(last) == end) {
            last--;
        }
        return new int[]{first, last};
    }
}
