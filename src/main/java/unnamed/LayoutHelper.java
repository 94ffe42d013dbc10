package unnamed;

import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

/**
 * Geometry of an EditorView's text: one row per line of its TextBuffer (no wrapping), a margin around
 * the text, widths and line spacing from the view's text paint and tab stops every four spaces.
 */
public class LayoutHelper {
    private final Paint paint;
    private final int margin;

    public static class CursorPoint {
        public float x;
        public float y;

        public CursorPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class SelectionRange {
        public int start;
        public int end;
        public float startX;
        public float endX;
    }

    public LayoutHelper(Paint paint, int margin) {
        this.paint = paint;
        this.margin = margin;
    }

    /** The font's line spacing, in whole pixels. */
    public float getLineHeight() {
        return paint.getFontMetricsInt(null);
    }

    public int getMargin() {
        return margin;
    }

    public int getLeftMargin() {
        return margin;
    }

    public int getRightMargin(View view) {
        return margin + view.getPaddingRight();
    }

    public float getLineTop(EditorView view, int line) {
        return margin + line * getLineHeight();
    }

    /** The line at y, clamped to the buffer's lines. */
    public int getLineForY(EditorView view, float y) {
        if (view.textBuffer == null) {
            return 0;
        }
        int line = (int) Math.floor((y - margin) / getLineHeight());
        return Math.max(0, Math.min(line, view.textBuffer.getLineCount() - 1));
    }

    /** The character boundary of the line nearest to x. */
    public int getOffsetForX(EditorView view, int line, float x) {
        TextBuffer buffer = view.textBuffer;
        if (buffer == null) {
            return 0;
        }
        int start = buffer.getLineStart(line);
        int end = buffer.getLineEnd(line);
        float target = x - getLeftMargin();
        float left = 0;
        int i = start;
        while (i < end) {
            int next = i + Character.charCount(Character.codePointAt(buffer, i));
            float right = getX(buffer, start, next);
            if (target < (left + right) / 2) {
                return i;
            }
            left = right;
            i = next;
        }
        return end;
    }

    /** The x of the character boundary of the line nearest to x. */
    public float getOffsetX(EditorView view, int line, float x) {
        return getPointForOffset(view, getOffsetForX(view, line, x)).x;
    }

    public CursorPoint getPointForOffset(EditorView view, int offset) {
        TextBuffer buffer = view.textBuffer;
        if (buffer == null || offset < 0 || offset > buffer.length()) {
            return null;
        }
        int line = buffer.getLineForOffset(offset);
        return new CursorPoint(getLeftMargin() + getX(buffer, buffer.getLineStart(line), offset), getLineTop(view, line));
    }

    /** The word (letters, digits, '_') at x on the line, or null when there is none. */
    public SelectionRange getWordRange(EditorView view, int line, float x) {
        TextBuffer buffer = view.textBuffer;
        if (buffer == null) {
            return null;
        }
        int offset = getOffsetForX(view, line, x);
        int lineStart = buffer.getLineStart(line);
        int lineEnd = buffer.getLineEnd(line);
        int start = offset;
        while (start > lineStart && isWordChar(buffer.charAt(start - 1))) {
            start--;
        }
        int end = offset;
        while (end < lineEnd && isWordChar(buffer.charAt(end))) {
            end++;
        }
        if (start == end) {
            return null;
        }
        SelectionRange range = new SelectionRange();
        range.start = start;
        range.end = end;
        range.startX = getPointForOffset(view, start).x;
        range.endX = getPointForOffset(view, end).x;
        return range;
    }

    /** The size the text needs, at least width x height. */
    public Point measure(EditorView view, int width, int height) {
        TextBuffer buffer = view.textBuffer;
        int lines = buffer != null ? buffer.getLineCount() : 1;
        float textWidth = 0;
        for (int line = 0; buffer != null && line < lines; line++) {
            textWidth = Math.max(textWidth, getX(buffer, buffer.getLineStart(line), buffer.getLineEnd(line)));
        }
        int needWidth = (int) Math.ceil(textWidth) + getLeftMargin() + getRightMargin(view);
        int needHeight = (int) Math.ceil(lines * getLineHeight()) + 2 * margin;
        return new Point(Math.max(width, needWidth), Math.max(height, needHeight));
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    // The x of offset from its line's start: the text between tabs is measured in runs, and a tab
    // goes on to the next tab stop.
    private float getX(TextBuffer buffer, int lineStart, int offset) {
        float x = 0;
        int runStart = lineStart;
        for (int i = lineStart; i < offset; i++) {
            if (buffer.charAt(i) == '\t') {
                float tab = 4 * paint.measureText(" ");
                x = (float) (Math.floor((x + paint.measureText(buffer, runStart, i)) / tab) + 1) * tab;
                runStart = i + 1;
            }
        }
        return x + paint.measureText(buffer, runStart, offset);
    }
}
