package unnamed;

/** Told where the caret or the selection is, in the editor view's coordinates (-1 when there is none). */
public interface SelectionListener {
    void onCursorMoved(float x, float y, float lineHeight);

    void onSelectionRangeChanged(float startX, float startY, float endX, float endY, float lineHeight);
}
