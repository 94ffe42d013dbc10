package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Selection;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

/** Draws the lines of a TextBuffer that are on screen, with the selection's background. */
public class EditorView extends View {
    public TextBuffer textBuffer;
    public LayoutHelper layoutHelper;
    private final TextPaint textPaint;
    private final Paint selectionPaint;
    private final Rect visibleRect = new Rect();

    public EditorView(Context context) {
        super(context);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        textPaint.setColor(ThemeUtils.resolveColor(context, android.R.attr.textColorPrimary));
        selectionPaint = new Paint();
        selectionPaint.setColor(ThemeUtils.resolveColor(context, AttrIds.colorAccent));
        selectionPaint.setAlpha(80);
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        layoutHelper = new LayoutHelper(textPaint, margin);
    }

    public void setTextBuffer(TextBuffer buf) {
        textBuffer = buf;
        relayout();
    }

    /** Measures and draws again after the text changed. */
    public void relayout() {
        requestLayout();
        invalidate();
    }

    public void onSelectionChanged(int selStart, int selEnd) {
        invalidate();
    }

    /** The first line in the part of the view that is on screen. */
    public int getFirstVisibleLine() {
        if (!getLocalVisibleRect(visibleRect)) {
            return 0;
        }
        return layoutHelper.getLineForY(this, visibleRect.top);
    }

    /** The last line in the part of the view that is on screen; below the first one when none is. */
    public int getLastVisibleLine() {
        if (!getLocalVisibleRect(visibleRect)) {
            return -1;
        }
        return layoutHelper.getLineForY(this, visibleRect.bottom - 1);
    }

    /** Length of the line's leading tabs and spaces. */
    public int getIndentLength(String line) {
        int i = 0;
        while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
            i++;
        }
        return i;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textBuffer == null) {
            return;
        }
        int selStart = Selection.getSelectionStart(textBuffer);
        int selEnd = Selection.getSelectionEnd(textBuffer);
        float lineHeight = layoutHelper.getLineHeight();
        float baseline = -textPaint.getFontMetricsInt().ascent;
        for (int line = getFirstVisibleLine(), last = getLastVisibleLine(); line <= last; line++) {
            int start = textBuffer.getLineStart(line);
            int end = textBuffer.getLineEnd(line);
            float top = layoutHelper.getLineTop(this, line);
            if (selStart < selEnd && selStart <= end && selEnd >= start) {
                float left = layoutHelper.getPointForOffset(this, Math.max(selStart, start)).x;
                float right = layoutHelper.getPointForOffset(this, Math.min(selEnd, end)).x;
                // A selection that goes on past the line's end also covers its line break.
                if (selEnd > end) {
                    right += textPaint.measureText(" ");
                }
                canvas.drawRect(left, top, right, top + lineHeight, selectionPaint);
            }
            // Text between tabs is drawn in runs, each at its own x.
            int runStart = start;
            for (int i = start; i <= end; i++) {
                if (i == end || textBuffer.charAt(i) == '\t') {
                    if (i > runStart) {
                        float x = layoutHelper.getPointForOffset(this, runStart).x;
                        canvas.drawText(textBuffer, runStart, i, x, top + baseline, textPaint);
                    }
                    runStart = i + 1;
                }
            }
        }
    }
}
