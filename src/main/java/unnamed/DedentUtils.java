package unnamed;

public final class DedentUtils {

    /** Removes up to one indentation unit (a tab, or up to its size in spaces) from every line the selection touches. */
    public static void dedent(TextBuffer buffer, IndentSettings settings) {
        int[] lines = IndentUtils.getSelectedLines(buffer);
        for (int line = lines[1]; line >= lines[0]; line--) {
            int start = buffer.getLineStart(line);
            int end = buffer.getLineEnd(line);
            int remove = 0;
            if (start < end && buffer.charAt(start) == '\t') {
                remove = 1;
            } else {
                while (remove < settings.size && start + remove < end && buffer.charAt(start + remove) == ' ') {
                    remove++;
                }
            }
            if (remove > 0) {
                buffer.delete(start, start + remove);
            }
        }
    }

    /** True when one of the lines the selection touches starts with a tab or a space. */
    public static boolean canDedent(TextBuffer buffer) {
        if (!IndentUtils.canIndent(buffer)) {
            return false;
        }
        int[] lines = IndentUtils.getSelectedLines(buffer);
        for (int line = lines[0]; line <= lines[1]; line++) {
            int start = buffer.getLineStart(line);
            if (start < buffer.getLineEnd(line) && (buffer.charAt(start) == '\t' || buffer.charAt(start) == ' ')) {
                return true;
            }
        }
        return false;
    }
}
