package unnamed;

/** A view that shows a TextBuffer; the buffer calls these when its text or selection changes. */
public interface SelectableView {
    /** The text changed: measure and draw again. */
    void relayout();

    void onSelectionChanged(int selStart, int selEnd);
}
