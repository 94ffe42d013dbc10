package unnamed;

import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's text, split into lines at '\n'. Every change of the text or of the selection, whoever
 * makes it, is passed on to the registered views.
 */
public class TextBuffer extends SpannableStringBuilder {
    private final List<SelectableView> views = new ArrayList<>();
    // Start offset of every line, computed when first needed after a change.
    private int[] lineStarts;
    private int lineCount;

    public String substring(int start, int end) {
        return TextUtils.substring(this, start, end);
    }

    public int getLineCount() {
        computeLines();
        return lineCount;
    }

    /** For the line after the last one, the offset one past the end, as if the last line ended with '\n'. */
    public int getLineStart(int line) {
        computeLines();
        if (line == lineCount) {
            return length() + 1;
        }
        if (line < 0 || line > lineCount) {
            throw new IndexOutOfBoundsException("line " + line + " of " + lineCount);
        }
        return lineStarts[line];
    }

    /** End of the line's text, before its '\n'. */
    public int getLineEnd(int line) {
        return getLineStart(line + 1) - 1;
    }

    public int getLineForOffset(int offset) {
        computeLines();
        int low = 0;
        int high = lineCount - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (lineStarts[mid] <= offset) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    public String getLineText(int line) {
        return substring(getLineStart(line), getLineEnd(line));
    }

    public void register(SelectableView view) {
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    public void unregister(SelectableView view) {
        views.remove(view);
    }

    /** Tells the registered views the current selection. */
    public void notifySelectionChanged() {
        int start = Selection.getSelectionStart(this);
        int end = Selection.getSelectionEnd(this);
        for (SelectableView view : new ArrayList<>(views)) {
            view.onSelectionChanged(start, end);
        }
    }

    // Insert, delete, append and the input method's edits all end up here.
    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbStart, int tbEnd) {
        lineStarts = null;
        super.replace(start, end, tb, tbStart, tbEnd);
        lineStarts = null;
        for (SelectableView view : new ArrayList<>(views)) {
            view.relayout();
        }
        notifySelectionChanged();
        return this;
    }

    // A selection set in two steps (start marked SPAN_INTERMEDIATE) is reported once, at its last step.
    @Override
    public void setSpan(Object what, int start, int end, int flags) {
        super.setSpan(what, start, end, flags);
        if ((what == Selection.SELECTION_START || what == Selection.SELECTION_END)
                && (flags & SPAN_INTERMEDIATE) == 0) {
            notifySelectionChanged();
        }
    }

    private void computeLines() {
        if (lineStarts != null) {
            return;
        }
        int length = length();
        int count = 1;
        for (int i = 0; i < length; i++) {
            if (charAt(i) == '\n') {
                count++;
            }
        }
        int[] starts = new int[count];
        int line = 1;
        for (int i = 0; i < length; i++) {
            if (charAt(i) == '\n') {
                starts[line++] = i + 1;
            }
        }
        lineCount = count;
        lineStarts = starts;
    }
}
