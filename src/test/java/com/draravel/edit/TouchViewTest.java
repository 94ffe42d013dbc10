/*
 * Drives the editor view inside a real MainActivity through Robolectric. Helpers set preferences,
 * start the activity and feed it taps, drags, key presses and input-method calls. Each test then
 * checks the text buffer, the selection range, the action mode, the popup and the clipboard.
 * Positions are given as offset and line and turned into pixels by the layout rule of the class
 * comment, so the expected selection numbers follow from the test text. The CountingImm shadow is
 * installed for every test of the class and collects the selection ranges the editor sends to the
 * input method.
 */
package com.draravel.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Selection;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.text.InputType;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draravel.edit.activity.MainActivity;
import com.draravel.edit.activity.SettingsActivity;
import com.draravel.edit.view.MaxHeightLinearLayout;
import com.draravel.edit.view.TouchView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import unnamed.ClipboardUtils;
import unnamed.LayoutIds;
import unnamed.SelectionListener;
import unnamed.ViewIds;

/**
 * The editor as a user drives it from MainActivity. Under Robolectric's default graphics a character
 * is 1 px wide and a line 35 px high, and the text starts at the 8 px margin, so offset k of line n
 * is at x = 8 + k, y = 25 + 35 * n.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TouchViewTest.CountingImm.class)
public class TouchViewTest {
    /**
     * Reassigned by each start call, together with view, so a test that calls start twice works on
     * the second activity from then on.
     */
    private ActivityController<MainActivity> controller;
    private TouchView view;

    /** Records the selections the editor reports to the input method. */
    @Implements(InputMethodManager.class)
    public static class CountingImm extends ShadowInputMethodManager {
        /**
         * Static and shared by every test, so a test that counts updates must clear it first, as
         * aBatchEditSendsOneSelectionUpdate does.
         */
        static final List<String> updates = new ArrayList<>();

        @Implementation
        protected void updateSelection(View view, int selStart, int selEnd, int candStart, int candEnd) {
            // Replaces the platform call and keeps only the selection, as "start-end"; the
            // candidate range is dropped.
            updates.add(selStart + "-" + selEnd);
        }
    }

    /** Starts MainActivity with the given preferences (key, value, ...) and text. */
    private void start(String text, Object... prefs) {
        // Preferences are written before the activity is built so it reads them when it is
        // created. The text is appended afterwards, and idle(0) runs the work that change posts.
        setPrefs(prefs);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        view = controller.get().touchView;
        view.getTextBuffer().append(text);
        idle(0);
    }

    private static void setPrefs(Object... prefs) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // The arguments are key-value pairs. A Boolean value is stored with putBoolean and any
        // other value is cast to String, so a value of another type throws ClassCastException and
        // an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1] instanceof Boolean) {
                editor.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            } else {
                editor.putString((String) prefs[i], (String) prefs[i + 1]);
            }
        }
        // commit() writes synchronously, so the values are in place before start builds the
        // activity.
        editor.commit();
    }

    private static void idle(long ms) {
        // Moves Robolectric's clock on by ms and runs the main-looper tasks that fall due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float x, float y, long downTime) {
        // Goes straight to the view, so x and y are view coordinates and the window is bypassed.
        // The down and up of one gesture must share downTime.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps at offset k of line n (held for holdMs), and lets the tap be confirmed. */
    private void tap(int k, int n, long holdMs) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 8 + k, 25 + 35 * n, down);
        idle(holdMs);
        touch(MotionEvent.ACTION_UP, 8 + k, 25 + 35 * n, down);
    }

    private void doubleTap(int k, int n) {
        // Lets animations end first: each of their frames moves Robolectric's clock on.
        idle(1000);
        // The two taps are 100 ms apart, each held for 50 ms, and the last idle runs what the
        // second tap posts.
        tap(k, n, 50);
        idle(100);
        tap(k, n, 50);
        idle(10);
    }

    /**
     * Drags from the centre of bounds to (x, y), in the view's coordinates, through the activity's
     * window as a finger does: down, three moves, up.
     */
    private void drag(android.graphics.Rect bounds, float x, float y) {
        int[] at = new int[2];
        // Events go through the decor view, which takes window coordinates, so the view's location
        // in the window is added to both ends of the path.
        view.getLocationInWindow(at);
        float x0 = bounds.exactCenterX(), y0 = bounds.exactCenterY();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // f is 0 for the down, then 1/3, 2/3 and 1 for the three moves, and stays 1 for the
            // up, so the finger lifts at the target.
            float f = Math.min(i, 3) / 3f;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    at[0] + x0 + (x - x0) * f, at[1] + y0 + (y - y0) * f, 0);
            controller.get().getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        // Drawing recomputes the handle bounds that the next drag starts from; e7 shows that
        // emptied bounds are filled in again by a draw.
        draw();
    }

    private void draw() {
        // The bitmap only gives draw a canvas, and its pixels are never read.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private String text() {
        return view.getTextBuffer().toString();
    }

    private String selection() {
        // Reported as "start-end", where "-1--1" means the buffer holds no selection at all.
        return Selection.getSelectionStart(view.getTextBuffer()) + "-" + Selection.getSelectionEnd(view.getTextBuffer());
    }

    private void key(int keyCode, int meta) {
        KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta);
        // Keys with a meta state go to onKeyShortcut, which is how Ctrl+A, C, X and V reach the
        // editor; plain keys go to onKeyDown.
        if (meta != 0) {
            view.onKeyShortcut(keyCode, event);
        } else {
            view.onKeyDown(keyCode, event);
        }
    }

    private Menu menu() {
        // Valid only for the framework floating action mode; the full-screen tests cast to the
        // AppCompat ActionMode instead.
        return ((ActionMode) view.actionMode).getMenu();
    }

    @Test
    public void e1_tapPutsTheCaretAndTheMiddleHandleDragsIt() {
        start("hello world\nsecond line");
        tap(3, 1, 50);
        idle(400);
        assertEquals("15-15", selection());
        assertTrue(view.isFocused() && view.isCursorInView() && view.middleHandleVisible);
        assertEquals(11f, view.cursorX, 0);
        assertEquals(43f, view.cursorY, 0);
        assertNotNull(view.cursorBlinker);
        draw();
        // The handle hangs under the caret's line; dragging it probes one handle height higher.
        drag(view.middleHandleBounds, 8 + 2, 25 + 44 - 35);
        assertEquals("2-2", selection());
        // On text taller than the screen, a drag that starts off the handles scrolls the editor.
        view.getTextBuffer().append(String.join("\n", Collections.nCopies(40, "line")));
        // After 4100 ms the middle handle is hidden, so the next drag starts on no handle.
        idle(4100);
        assertFalse(view.middleHandleVisible);
        // The empty rectangle is used only for its centre, (100, 300), and the finger travels 200
        // px up.
        drag(new android.graphics.Rect(100, 300, 100, 300), 100, 100);
        assertEquals("2-2", selection());
        assertTrue(((View) view.getParent()).getScrollY() > 0);
    }

    @Test
    public void e2_typingThroughTheInputMethodAndTheKeyboard() {
        start("");
        InputConnection ic = view.onCreateInputConnection(new EditorInfo());
        // Trace: "hello" is committed, then the composing "world" is fixed after it.
        // deleteSurroundingText(5, 0) removes those five characters before the caret, and " you"
        // leaves "hello you" with the caret at 9 and x at 8 + 9 = 17.
        ic.commitText("hello", 1);
        ic.setComposingText("wor", 1);
        ic.setComposingText("world", 1);
        ic.finishComposingText();
        ic.deleteSurroundingText(5, 0);
        ic.commitText(" you", 1);
        assertEquals("hello you", text());
        assertEquals("9-9", selection());
        assertEquals("llo you", ic.getTextBeforeCursor(7, 0).toString());
        assertEquals("hello you", ic.getExtractedText(new ExtractedTextRequest(), 0).text.toString());
        assertEquals(17f, view.cursorX, 0);
        ic.setSelection(2, 2);
        assertEquals(10f, view.cursorX, 0);
        ic.setSelection(9, 9);

        // Hardware keys: arrows through EditorSupport, the rest through TextKeyListener.
        key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
        key(KeyEvent.KEYCODE_X, 0);
        key(KeyEvent.KEYCODE_ENTER, 0);
        assertEquals("hello yox\nu", text());
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        key(KeyEvent.KEYCODE_DPAD_UP, 0);
        key(KeyEvent.KEYCODE_DEL, 0);
        assertEquals("ello yox\nu", text());
        key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals("9-9", selection());
        // Ctrl+A, Ctrl+C, Ctrl+X, Ctrl+V.
        key(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON);
        // All ten characters are selected, the newline included.
        assertEquals("0-10", selection());
        key(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON);
        assertEquals("ello yox\nu", ClipboardUtils.getText(view.getContext()).toString());
        key(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON);
        key(KeyEvent.KEYCODE_X, KeyEvent.META_CTRL_ON);
        assertEquals("", text());
        // Pasting twice after the cut shows that the clipboard keeps the text and that each paste
        // lands at the caret.
        key(KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON);
        key(KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON);
        assertEquals("ello yox\nuello yox\nu", text());
    }

    @Test
    public void e3_doubleTapSelectsAWordAndTheHandlesDragItsEnds() {
        start("hello world\nsecond line\nthird");
        doubleTap(8, 1);
        assertEquals("19-23", selection());
        assertEquals(ActionMode.TYPE_FLOATING, ((ActionMode) view.actionMode).getType());
        draw();
        // Each handle dragged across a line: the left one up, the right one down.
        drag(view.leftHandleBounds, 8 + 6, view.leftHandleBounds.top - 40);
        assertEquals("6-23", selection());
        drag(view.rightHandleBounds, 8 + 3, view.rightHandleBounds.bottom + 40);
        assertEquals("6-27", selection());

        // In a full-screen window the AppCompat action mode is used, its "more" item opening the rest.
        start("hello world", "fullScreen", true);
        doubleTap(2, 0);
        assertEquals("0-5", selection());
        Menu menu = ((androidx.appcompat.view.ActionMode) view.actionMode).getMenu();
        // Item 2 cuts, as e5 shows. In full-screen mode item 5 holds a submenu of three items when
        // the view is editable, against one in aReadOnlyViewCopiesButNeitherCutsNorPastes.
        assertTrue(menu.findItem(2).isVisible());
        menu.performIdentifierAction(5, 0);
        assertEquals(3, menu.findItem(5).getSubMenu().size());
    }

    @Test
    public void e4_longPressOpensThePopup() {
        start("hello world");
        ClipboardUtils.setText(view.getContext(), "XY");
        // The press is held for 600 ms, which opens the popup and leaves a caret at 8. Paste is
        // listed because the clipboard holds text; pasteWithAnEmptyClipboardChangesNothing shows
        // it missing.
        tap(8, 0, 600);
        assertEquals("8-8", selection());
        assertEquals(Arrays.asList("Select", "Paste", "Select all", "Input method"), popupItems());
        // Position 1 is Paste, which inserts "XY" at the caret and closes the popup.
        popupList().performItemClick(null, 1, 1);
        assertFalse(view.popupMenu.isShowing());
        assertEquals("hello woXYrld", text());

        tap(2, 0, 600);
        // Position 0 is Select, which selects the word under the press, "hello", and starts the
        // action mode.
        popupList().performItemClick(null, 0, 0);
        assertEquals("0-5", selection());
        assertTrue(view.isActionModeActive());
    }

    private ListView popupList() {
        assertTrue(view.popupMenu.isShowing());
        return view.popupMenu.getContentView().findViewById(ViewIds.listView);
    }

    private List<String> popupItems() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < popupList().getCount(); i++) {
            items.add((String) popupList().getItemAtPosition(i));
        }
        return items;
    }

    @Test
    public void e5_cutCopyPasteShareAndTranslate() throws Exception {
        ComponentName translate = new ComponentName("com.google.android.apps.translate", "Translate");
        // Registers an activity that handles ACTION_PROCESS_TEXT for plain text, so the editor
        // offers item 9 and targets that activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(translate);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(translate, new IntentFilter(Intent.ACTION_PROCESS_TEXT, "text/plain"));
        start("hello world");
        doubleTap(8, 0);
        assertTrue(menu().findItem(9).isVisible());
        // Item 9 sends the selected word to that activity as EXTRA_PROCESS_TEXT. Item 6 starts a
        // chooser whose inner intent carries the word as EXTRA_TEXT.
        menu().performIdentifierAction(9, 0);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(translate, started.getComponent());
        assertEquals("world", started.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
        menu().performIdentifierAction(6, 0);
        started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals("world", started.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // Item 3 copies, and it also ends the action mode and leaves the caret at the selection
        // end, 11.
        menu().performIdentifierAction(3, 0);
        assertEquals("world", ClipboardUtils.getText(view.getContext()).toString());
        assertFalse(view.isActionModeActive());
        assertEquals("11-11", selection());

        doubleTap(2, 0);
        // Item 2 cuts "hello" to the clipboard. In " world", offset 3 falls in "world" (1 to 6),
        // which item 4 then replaces with the pasted "hello".
        menu().performIdentifierAction(2, 0);
        assertEquals(" world", text());
        assertEquals("hello", ClipboardUtils.getText(view.getContext()).toString());
        doubleTap(3, 0);
        menu().performIdentifierAction(4, 0);
        assertEquals(" hello", text());
    }

    @Test
    public void e6_indentAndDedentTheSelectedLines() {
        start("a\n  b\nc", "indentation", "TAB");
        doubleTap(0, 0);
        // Item 7 indents by the indentation preference, here a tab.
        assertTrue(menu().findItem(7).isEnabled());
        // Dedent is offered only when a selected line starts with a tab or a space.
        assertFalse(menu().findItem(8).isEnabled());
        assertFalse(menu().performIdentifierAction(8, 0));
        menu().performIdentifierAction(7, 0);
        assertEquals("\ta\n  b\nc", text());

        // Item 1 widens the selection so the dedent reaches every line, as the result "a\nb\nc"
        // shows. invalidate() makes the action mode prepare its menu again, which refreshes the
        // enabled state of item 8.
        menu().performIdentifierAction(1, 0);
        ((ActionMode) view.actionMode).invalidate();
        assertTrue(menu().findItem(8).isEnabled());
        menu().performIdentifierAction(8, 0);
        assertEquals("a\nb\nc", text());

        // A new choice reaches the editor when the activity resumes.
        setPrefs("indentation", "2");
        // Pausing and resuming makes the editor take the new preference, so the indent is now two
        // spaces, added to each of the three selected lines.
        controller.pause().resume();
        menu().performIdentifierAction(7, 0);
        assertEquals("  a\n  b\n  c", text());
    }

    @Test
    public void e7_publicCalls() {
        start("one\n\t  two\nthree", "imeBehavior", "ON", "autoCap", true);
        EditorInfo info = new EditorInfo();
        view.onCreateInputConnection(info);
        // These flags come from imeBehavior ON with autoCap. The same EditorInfo is filled again
        // after the setters, and the second assertion shows that each call sets inputType anew
        // rather than adding to it.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, info.inputType);
        view.setInputMode("AGGRESSIVE");
        view.setCapSentences(false);
        view.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, info.inputType);

        List<String> moves = new ArrayList<>();
        view.setSelectionListener(new SelectionListener() {
            public void onCursorMoved(float x, float y, float lineHeight) {
                moves.add(x + "," + y);
            }

            public void onSelectionRangeChanged(float startX, float startY, float endX, float endY, float lineHeight) {
            }
        });
        // Line 1's indentation is a tab (to x 4) and two spaces.
        view.goToLine(1);
        assertEquals("7-7", selection());
        assertEquals(Collections.singletonList("14.0,43.0"), moves);

        view.setCursorColor(Color.RED);
        assertEquals(Color.RED, view.cursorPaint.getColor());
        tap(1, 0, 50);
        idle(400);
        // While drawing is paused, a draw leaves the emptied handle bounds untouched; once
        // resumed, the next draw fills them in again.
        view.setDrawPaused(true);
        view.middleHandleBounds.setEmpty();
        draw();
        assertTrue(view.middleHandleBounds.isEmpty());
        view.setDrawPaused(false);
        draw();
        assertFalse(view.middleHandleBounds.isEmpty());

        // Making the view read-only drops the input connection and the selection and reports a
        // caret at (-1, -1) to the listener; later taps place no caret.
        view.setEditable(false);
        assertNull(view.onCreateInputConnection(new EditorInfo()));
        assertFalse(view.onCheckIsTextEditor());
        assertEquals("-1--1", selection());
        assertEquals("-1.0,-1.0", moves.get(moves.size() - 1));
        tap(2, 1, 50);
        idle(400);
        assertEquals("-1--1", selection());
    }

    @Test
    public void m1_thePopupListNeverGrowsPastItsMaxHeight() {
        start("hello");
        tap(1, 0, 600);
        View content = view.popupMenu.getContentView();
        assertTrue(content instanceof MaxHeightLinearLayout);
        // Thirty rows would be taller than the cap, so the measured height stops at 240, while two
        // rows stay below it.
        popupList().setAdapter(new ArrayAdapter<>(content.getContext(), LayoutIds.context_item, ViewIds.text, Collections.nCopies(30, "row")));
        // The width is capped at 1000 and the height is left unspecified, so only the layout's own
        // maximum limits the height.
        content.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(240, content.getMeasuredHeight());
        popupList().setAdapter(new ArrayAdapter<>(content.getContext(), LayoutIds.context_item, ViewIds.text, Collections.nCopies(2, "row")));
        content.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(content.getMeasuredHeight() < 240);
    }

    @Test
    public void theOptionsMenuOpensTheSettings() {
        start("");
        // Menu.FIRST is the options item, and clicking it starts SettingsActivity.
        assertTrue(shadowOf(controller.get()).clickMenuItem(Menu.FIRST));
        assertEquals(SettingsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSelectionHandlesMayNotCross() {
        start("hello world again");
        // Offset 8 lies in "world", so the selection starts as 6-11.
        doubleTap(8, 0);
        draw();
        // The start follows the finger to 8 but may not pass the end; the end, dragged back from
        // 16, may not meet the start.
        drag(view.leftHandleBounds, 8 + 14, 90);
        assertEquals("8-11", selection());
        drag(view.rightHandleBounds, 8 + 6, 90);
        assertEquals("8-11", selection());
    }

    @Test
    public void pasteWithAnEmptyClipboardChangesNothing() {
        start("hello world");
        tap(8, 0, 600);
        // Robolectric's clipboard starts empty, so the popup has no Paste item.
        assertEquals(Arrays.asList("Select", "Select all", "Input method"), popupItems());
        view.popupMenu.dismiss();
        // Ctrl+V, item 4 and the input method's paste action are all tried against the empty
        // clipboard, and none of them alters the text or the final 0-5 selection.
        key(KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON);
        doubleTap(2, 0);
        menu().performIdentifierAction(4, 0);
        view.onCreateInputConnection(new EditorInfo()).performContextMenuAction(android.R.id.paste);
        assertEquals("hello world", text());
        assertEquals("0-5", selection());
    }

    @Test
    public void aReadOnlyViewCopiesButNeitherCutsNorPastes() {
        start("hello world", "fullScreen", true);
        view.setEditable(false);
        ClipboardUtils.setText(view.getContext(), "XY");
        doubleTap(2, 0);
        Menu menu = ((androidx.appcompat.view.ActionMode) view.actionMode).getMenu();
        // Items 2 and 4, cut and paste, are hidden in a read-only view, and the submenu of item 5
        // keeps one item.
        assertFalse(menu.findItem(2).isVisible());
        assertFalse(menu.findItem(4).isVisible());
        menu.performIdentifierAction(5, 0);
        assertEquals(1, menu.findItem(5).getSubMenu().size());
        // Neither shortcut changes the text, and the clipboard keeps "XY" until item 3 copies
        // "hello".
        key(KeyEvent.KEYCODE_X, KeyEvent.META_CTRL_ON);
        key(KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON);
        assertEquals("hello world", text());
        assertEquals("XY", ClipboardUtils.getText(view.getContext()).toString());
        menu.performIdentifierAction(3, 0);
        assertEquals("hello", ClipboardUtils.getText(view.getContext()).toString());
        // Leaving the selection in a read-only view leaves no caret.
        assertEquals("-1--1", selection());
    }

    @Test
    public void aBatchEditSendsOneSelectionUpdate() {
        start("");
        InputConnection ic = view.onCreateInputConnection(new EditorInfo());
        CountingImm.updates.clear();
        // Batch edits nest. Selection changes made inside them are held back until the outermost
        // endBatchEdit, which then reports only the final range, 1-2.
        ic.beginBatchEdit();
        ic.commitText("ab", 1);
        ic.beginBatchEdit();
        ic.commitText("c", 1);
        ic.endBatchEdit();
        ic.setSelection(1, 2);
        assertTrue(CountingImm.updates.isEmpty());
        ic.endBatchEdit();
        assertEquals(Collections.singletonList("1-2"), CountingImm.updates);
        // Outside a batch each change is reported at once: "x" replaces "b" in the selection 1-2,
        // leaving "axc" with the caret at 2.
        ic.commitText("x", 1);
        assertEquals(Arrays.asList("1-2", "2-2"), CountingImm.updates);
    }

    @Test
    public void textAroundTheCursorAtTheBufferEnds() {
        start("abc");
        InputConnection ic = view.onCreateInputConnection(new EditorInfo());
        ic.setSelection(0, 0);
        // Requests longer than the text are cut at the buffer ends, and give empty text at an end
        // rather than failing.
        assertEquals("", ic.getTextBeforeCursor(5, 0).toString());
        assertEquals("abc", ic.getTextAfterCursor(5, 0).toString());
        ic.setSelection(3, 3);
        assertEquals("abc", ic.getTextBeforeCursor(5, 0).toString());
        assertEquals("", ic.getTextAfterCursor(5, 0).toString());
        // With a selection, text before the cursor ends at the selection start and text after it
        // begins at the selection end, while the extracted text reports the full range.
        ic.setSelection(1, 2);
        assertEquals("a", ic.getTextBeforeCursor(5, 0).toString());
        assertEquals("c", ic.getTextAfterCursor(5, 0).toString());
        ExtractedText extracted = ic.getExtractedText(new ExtractedTextRequest(), 0);
        assertEquals("abc 1 2", extracted.text + " " + extracted.selectionStart + " " + extracted.selectionEnd);
    }
}
