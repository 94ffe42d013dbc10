package com.draravel.edit.view;

import android.text.Selection;
import android.view.KeyEvent;

import unnamed.LayoutHelper;
import unnamed.TextBuffer;

/** Key handling and notifications TouchView shares with the buffer. */
public final class EditorSupport {

    /**
     * The arrow keys move the caret: left and right by one character, up and down by one line,
     * keeping its x as near as the line allows. Other keys are not handled.
     */
    public static boolean handleKeyDown(TouchView view, int keyCode, KeyEvent event) {
        TextBuffer buffer = view.getTextBuffer();
        if (buffer == null) {
            return false;
        }
        int position = Selection.getSelectionEnd(buffer);
        if (position < 0) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (position > 0) {
                    position = Character.offsetByCodePoints(buffer, position, -1);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (position < buffer.length()) {
                    position = Character.offsetByCodePoints(buffer, position, 1);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                int line = buffer.getLineForOffset(position) + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                if (line >= 0 && line < buffer.getLineCount()) {
                    LayoutHelper.CursorPoint point = view.layoutHelper.getPointForOffset(view, position);
                    position = view.layoutHelper.getOffsetForX(view, line, point.x);
                }
                break;
            }
            default:
                return false;
        }
        view.setCursorPosition(position);
        return true;
    }

    /** The start of the code point before end. */
    public static int findDeleteStart(TouchView view, TextBuffer buffer, int end) {
        if (end <= 0) {
            return end;
        }
        return Character.offsetByCodePoints(buffer, end, -1);
    }

    /** Tells the buffer's views its selection; does nothing without a buffer. */
    public static void notifySelectionChanged(TextBuffer buffer) {
        if (buffer != null) {
            buffer.notifySelectionChanged();
        }
    }
}
