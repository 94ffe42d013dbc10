/*
 * A touch-driven text editor view on top of EditorView: it turns gestures into caret and selection
 * changes on a shared TextBuffer, draws the blinking caret and three drag handles, and opens a
 * floating or support action mode with cut, copy, paste, share, translate, indent and dedent.
 * Selection changes come back through onSelectionChanged, which caches handle coordinates, scrolls
 * them into view, informs the listener and pushes the range to the input method. The nested input
 * connection exposes the same buffer to the keyboard and holds back selection updates during batch
 * edits. performContextAction is the dispatcher that menus, key shortcuts and the IME context menu
 * all call.
 */
package com.draravel.edit.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.ActionPopup;
import unnamed.AppUtils;
import unnamed.AttrIds;
import unnamed.BoolIds;
import unnamed.ClipboardUtils;
import unnamed.DebugLog;
import unnamed.DedentUtils;
import unnamed.DrawableIds;
import androidx.appcompat.content.res.AppCompatResources;
import unnamed.EditorView;
import unnamed.IndentSettings;
import unnamed.IndentUtils;
import unnamed.LayoutHelper;
import unnamed.LayoutIds;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ActionProvider;
import unnamed.SelectableView;
import unnamed.SelectionListener;
import unnamed.StringIds;
import unnamed.TextBuffer;
import unnamed.ThemeUtils;
import unnamed.ViewIds;

public class TouchView
        extends EditorView
        implements SelectableView
{
    /**
     * Handle drawables are tinted with the accent colour in initView; their intrinsic sizes,
     * cached in the width and height fields below, drive drawing, hit testing, scrolling and
     * measuring.
     */
    public Drawable middleHandle;
    public Drawable leftHandle;
    public Drawable rightHandle;
    public int middleHandleWidth;
    public int middleHandleHeight;
    public int leftHandleWidth;
    public int leftHandleHeight;
    public int rightHandleWidth;
    public int rightHandleHeight;
    /**
     * Fills the caret rectangle in onDraw; its colour comes from setCursorColor.
     */
    public Paint cursorPaint;
    /**
     * Half the caret width: onDraw draws from cursorX - cursorWidth to cursorX + cursorWidth, so
     * the caret is twice this wide.
     */
    public float cursorWidth;
    public InputMethodManager inputMethodManager;
    /**
     * Passed to every showSoftInput call; when the keyboard reports it was shown, it sets
     * needsScroll so the next layout scrolls the selection back into view.
     */
    public ResultReceiver resultReceiver;
    /**
     * Null while the view is read-only; setEditable swaps it, and key events fall back to it after
     * EditorSupport.
     */
    public TextKeyListener keyListener;

    // Selection for insertion/replacement
    public float cursorX = -1, cursorY = -1;

    // Last selection reported to this view
    public int lastSelStart = -1, lastSelEnd = -1;

    // Selection for copy/paste
    public float startX = -1, startY = -1;
    /**
     * A value of -1 in any of these coordinates means "not placed"; isCursorInView and
     * scrollToSelection skip negative positions.
     */
    public float endX = -1, endY = -1;

    /**
     * Set by the result receiver once the keyboard is shown and consumed by onLayout, which then
     * scrolls to the selection.
     */
    public boolean needsScroll = false;
    /**
     * Forces onSelectionChanged to recompute positions once even when the selection offsets did
     * not change, because layout coordinates can differ after a configuration change.
     */
    public boolean configChanged = false;
    /**
     * Reused for every scroll request so scrollToSelection allocates no rectangle per call.
     */
    public final Rect scrollRect = new Rect();
    /**
     * Handle bounds are rewritten in each onDraw and zeroed when the handle is hidden; an empty
     * Rect contains no point, so getRegionAt then never reports that handle.
     */
    public final Rect middleHandleBounds = new Rect();
    public final Rect leftHandleBounds = new Rect();
    public final Rect rightHandleBounds = new Rect();
    public boolean middleHandleVisible = false;
    public final GestureDetector gestureDetector;
    /**
     * Which handle the current gesture started on, set in onDown and cleared on up or cancel;
     * onScroll uses it to decide which end of the selection to move.
     */
    public TouchRegion touchRegion = TouchRegion.NONE;
    public SelectionListener selectionListener;
    public ActionPopup popupMenu;
    /**
     * Nesting depth of IME batch edits; while above zero, updateImeSelection does nothing and the
     * final endBatchEdit flushes the update.
     */
    public int batchEditDepth = 0;
    public IndentSettings indentSettings;
    public boolean editable = true;
    public boolean capSentences = false;
    /**
     * One of "ON", "AGGRESSIVE" or anything else (treated like "OFF"); read in
     * onCreateInputConnection to choose the input type flags.
     */
    public String inputMode = "OFF";
    /**
     * Remembers the last handle actually dragged so scrollToSelection keeps following that end
     * after touchRegion is reset.
     */
    public DragHandle dragHandle = DragHandle.NONE;
    /**
     * When true, onDraw stops after the superclass draw, so no caret or handles are painted.
     */
    public boolean drawPaused = false;

    public CursorBlinker cursorBlinker;
    /**
     * Reference time for the blink phase: onDraw shows the caret during the first 500 ms of every
     * 1000 ms counted from here.
     */
    public long blinkStartTime;
    /**
     * Created once and reused so a newer handle-show can cancel the pending hide from an earlier
     * one.
     */
    public Runnable hideHandlesTask;

    /**
     * Typed as Object because it holds either a framework ActionMode (floating, API 23+) or an
     * AppCompat ActionMode; null means no selection mode is active.
     */
    public Object actionMode;

    /**
     * initView must run before the gesture detector is built and before any method reads the
     * handle sizes, paint or input method manager.
     */
    public TouchView(Context context) {
        super(context);
        initView();
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Hit-tests the down point against the handle bounds computed in the last draw;
                // the result steers onScroll and the tap callbacks for the rest of the gesture.
                touchRegion = getRegionAt(e.getX(), e.getY());
                // A scroll parent may not take over a handle drag.
                if (touchRegion != TouchRegion.NONE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning true from onDown is what makes the detector deliver the scroll, tap
                // and long-press callbacks that follow.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {

                // A tap that landed on a handle does nothing, so touching a handle never moves the
                // caret.
                if (touchRegion != TouchRegion.NONE) {
                    return true;
                }

                touchRegion = TouchRegion.NONE;
                clearSelectionMode();

                // For a read-only view the tap only ends the selection mode and never shows the
                // keyboard or places a caret.
                if (!isEditable()) {
                    return true;
                }

                notifyInputViewClicked(inputMethodManager);

                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(TouchView.this, 0, resultReceiver);
                }

                float x = event.getX();
                float y = event.getY();

                // Handle normal text touch.
                int lineNumber = layoutHelper.getLineForY(TouchView.this, y);
                int position = layoutHelper.getOffsetForX(TouchView.this, lineNumber, x);
                setCursorPosition(position);
                updateHandleVisibility(true);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Reset the touched region
                touchRegion = TouchRegion.NONE;
                return selectWordAt(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drag the cursor handle or one of the selection handles.
                int textLength = textBuffer != null ? textBuffer.length() : 0;

                switch (touchRegion) {
                    case LEFT: {
                        float x = e2.getX();
                        float y = e2.getY();
                        // Snaps the drag to a line relative to the handle: the handle top sits one
                        // line below the selection-start line, so top - lineHeight/2 is the middle
                        // of that line. With lineHeight 20 and handle top 200 (centre 210), y
                        // above 230 maps to 210 (next line), y below 180 maps to 170 (previous
                        // line), and anything between maps to 190, so each scroll event moves at
                        // most one line.
                        if (y > leftHandleBounds.centerY() + layoutHelper.getLineHeight()) {
                            y = leftHandleBounds.top + layoutHelper.getLineHeight() / 2.0F;
                        } else if (y < leftHandleBounds.top - layoutHelper.getLineHeight()) {
                            y = leftHandleBounds.top - layoutHelper.getLineHeight() * 3.0F / 2.0F;
                        } else {
                            // Adjust to fit the position above the left handle
                            y = leftHandleBounds.top - layoutHelper.getLineHeight() / 2.0F;
                        }

                        int lineNumber = layoutHelper.getLineForY(TouchView.this, y);
                        int start = layoutHelper.getOffsetForX(TouchView.this, lineNumber, x);
                        int oldStart = Selection.getSelectionStart(textBuffer);
                        int oldEnd = Selection.getSelectionEnd(textBuffer);

                        // Accepts the new start only when it changed, stays strictly before the
                        // current end and the end is a valid offset, so the left handle cannot
                        // cross or meet the right one.
                        if (start != oldStart && start < oldEnd && start >= 0 && oldEnd >= 0 && oldEnd <= textLength) {
                            // The handle coordinates are stored before setSelection so
                            // scrollToSelection and the listener see the dragged position.
                            startX = layoutHelper.getOffsetX(TouchView.this, lineNumber, x);
                            startY = layoutHelper.getLineTop(TouchView.this, lineNumber);
                            updateHandleVisibility(false);
                            scrollToSelection(true);
                            setSelection(start, oldEnd);
                            if (selectionListener != null) {
                                selectionListener.onSelectionRangeChanged(startX, startY, endX, endY, layoutHelper.getLineHeight());
                            }

                            // Kept after the gesture so later scrolls still follow the left end.
                            dragHandle = DragHandle.LEFT;
                        }
                        return true;
                    }
                    case CENTER: {
                        // scroll to the new line offset
                        float x = e2.getX();
                        // Shifts the finger point up by the handle height minus one line, so the
                        // finger on the handle below the caret maps to the caret line: with handle
                        // height 40 and line height 20, a touch at y 150 is looked up at y 130.
                        float y = e2.getY() - middleHandleHeight + layoutHelper.getLineHeight();
                        int lineNumber = layoutHelper.getLineForY(TouchView.this, y);
                        int position = layoutHelper.getOffsetForX(TouchView.this, lineNumber, x);
                        int oldPosition = Selection.getSelectionEnd(textBuffer);

                        // Moving the caret through setCursorPosition collapses the selection and
                        // shows the middle handle again, restarting its auto-hide timer.
                        if (position != oldPosition && position >= 0 && position <= textLength) {
                            setCursorPosition(position);
                            updateHandleVisibility(true);
                            scrollToSelection(true);
                        }
                        return true;
                    }
                    case RIGHT: {
                        float x = e2.getX();
                        float y = e2.getY();

                        // Same one-line snapping as the left handle, measured against the right
                        // handle bounds.
                        if (y > rightHandleBounds.centerY() + layoutHelper.getLineHeight()) {
                            y = rightHandleBounds.top + layoutHelper.getLineHeight() / 2.0F;
                        } else if (y < rightHandleBounds.top - layoutHelper.getLineHeight()) {
                            y = rightHandleBounds.top - layoutHelper.getLineHeight() * 3.0F / 2.0F;
                        } else {
                            // Adjust to fit the position above the right handle
                            y = rightHandleBounds.top - layoutHelper.getLineHeight() / 2.0F;
                        }

                        int lineNumber = layoutHelper.getLineForY(TouchView.this, y);
                        int end = layoutHelper.getOffsetForX(TouchView.this, lineNumber, x);
                        int oldEnd = Selection.getSelectionEnd(textBuffer);
                        int oldStart = Selection.getSelectionStart(textBuffer);

                        // The new end must differ from the old, stay strictly after the current
                        // start and lie within the text.
                        if (end != oldEnd && oldStart < end && oldStart >= 0 && end >= 0 && end <= textLength) {
                            endX = layoutHelper.getOffsetX(TouchView.this, lineNumber, x);
                            endY = layoutHelper.getLineTop(TouchView.this, lineNumber);
                            updateHandleVisibility(false);
                            scrollToSelection(true);
                            setSelection(oldStart, end);
                            if (selectionListener != null) {
                                selectionListener.onSelectionRangeChanged(startX, startY, endX, endY, layoutHelper.getLineHeight());
                            }

                            dragHandle = DragHandle.RIGHT;
                        }
                        return true;
                    }
                    default:
                        // Returning false for a scroll that did not start on a handle leaves the
                        // event to the parent, such as a scroll view.
                        return false;
                }
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Reset the touched region
                touchRegion = TouchRegion.NONE;

                float x = e.getX();
                float y = e.getY();

                // Handle normal text touch.
                int lineNumber = layoutHelper.getLineForY(TouchView.this, y);
                int position = layoutHelper.getOffsetForX(TouchView.this, lineNumber, x);
                setCursorPosition(position);
                // Read-only views get no visible middle handle; the caret position is still set so
                // the popup can be anchored there.
                if (!isEditable()) {
                    updateHandleVisibility(false);
                }

                View contentView = LayoutInflater.from(TouchView.this.getContext()).inflate(LayoutIds.context, null);

                ListView listView = contentView.findViewById(ViewIds.listView);
                // The adapter labels are fixed English strings, while the popup itself is built
                // from the ActionItem list below.
                listView.setAdapter(new ArrayAdapter<>(TouchView.this.getContext(), LayoutIds.context_item, ViewIds.text, new String[]{"Select", "Paste", "Select All", "Input Method"}));

                List<ActionPopup.ActionItem> list = new ArrayList<>();
                // The "Select" item reuses the long-press event so it selects the word under the
                // original touch point.
                list.add(new ActionPopup.ActionItem(StringIds.select) {
                    @Override
                    public void onClick() {
                        selectWordAt(e);
                    }
                });

                // Paste appears only when the view is editable and the clipboard holds text.
                if (isEditable() && canPaste()) {
                    list.add(new ActionPopup.ActionItem(StringIds.paste) {
                        @Override
                        public void onClick() {
                            // Id 4 is the paste case of performContextAction.
                            performContextAction(4);
                        }
                    });
                }

                list.add(new ActionPopup.ActionItem(StringIds.select_all) {
                    @Override
                    public void onClick() {
                        if (textBuffer != null) {
                            setSelection(0, textBuffer.length());
                        }
                    }
                });

                // Opens the system input method picker, independent of the text.
                list.add(new ActionPopup.ActionItem(StringIds.input_method) {
                    @Override
                    public void onClick() {
                        InputMethodManager imm = (InputMethodManager) TouchView.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showInputMethodPicker();
                    }
                });

                popupMenu = new ActionPopup(TouchView.this.getContext(), list);

                // Converts the caret point to window coordinates: the view's window offset plus
                // the caret x, and y one line below the caret top so the popup does not cover the
                // line.
                int[] writeBuf = new int[2];
                getLocationInWindow(writeBuf);

                // Show popup window.
                LayoutHelper.CursorPoint cursorPoint = layoutHelper.getPointForOffset(TouchView.this, position);
                int left = Math.round(writeBuf[0] + cursorPoint.x);
                int top = Math.round(writeBuf[1] + cursorPoint.y + layoutHelper.getLineHeight());

                // Any failure to show the popup is only logged, and haptic feedback is given only
                // after a successful show.
                try {
                    popupMenu.showAtLocation(TouchView.this, Gravity.NO_GRAVITY, left, top);
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                } catch (Throwable ex) {
                    DebugLog.error(ex);
                }
            }
        });
    }

    /**
     * The listener receives caret moves and selection range changes in view coordinates, with the
     * line height for sizing.
     */
    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Check if the cursor is in visible view
     *
     * @return true if it is, otherwise false
     */
    public final boolean isCursorInView() {
        // Negative coordinates mean no caret has been placed since the last reset.
        if (cursorX < 0 || cursorY < 0) {
            return false;
        }

        if (getVisibility() != View.VISIBLE) {
            return false;
        }

        if (!isFocused()) {
            return false;
        }

        // The caret counts as visible only if its line lies within the first and last visible
        // lines reported by the superclass.
        int lineNumber = layoutHelper.getLineForY(this, cursorY);

        return lineNumber >= getFirstVisibleLine() && lineNumber <= getLastVisibleLine();
    }


    /**
     * Returns true when the point falls inside any handle drawn in the last frame.
     */
    public boolean hitTestSelection(float x, float y) {
        TouchRegion region = getRegionAt(x, y);
        return region != TouchRegion.NONE;
    }

    /**
     * Update the selection on the IME.
     */
    public final void updateImeSelection() {
        // Skipped while a batch edit is open; endBatchEdit calls this again when the depth returns
        // to zero.
        if (inputMethodManager == null || textBuffer == null || batchEditDepth > 0) {
            return;
        }

        int selectionStart = Selection.getSelectionStart(textBuffer);
        int selectionEnd = Selection.getSelectionEnd(textBuffer);
        // The composing span comes from the IME's own span on the buffer, so the keyboard keeps
        // its composing region in sync with the new selection.
        int composingSpanStart = BaseInputConnection.getComposingSpanStart(textBuffer);
        int composingSpanEnd = BaseInputConnection.getComposingSpanEnd(textBuffer);
        inputMethodManager.updateSelection(this, selectionStart, selectionEnd, composingSpanStart, composingSpanEnd);
    }

    /**
     * Asks a floating action mode to query onGetContentRect again so the toolbar follows the moved
     * selection; support action modes have no content rect and are ignored.
     */
    public final void refreshActionModeRect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && actionMode instanceof ActionMode) {
            ((ActionMode) actionMode).invalidateContentRect();
        }
    }

    public final void notifyInputViewClicked(InputMethodManager imm) {
        if (imm != null) {
            imm.viewClicked(this);
        }
    }

    /**
     * Paste availability depends only on whether the clipboard holds text.
     */
    public boolean canPaste() {
        return ClipboardUtils.hasText(getContext());
    }

    /**
     * A caret is a zero-length selection at the given offset.
     */
    public void setCursorPosition(int position) {
        setSelection(position, position);
    }

    /**
     * Always notifies, so onSelectionChanged runs even if the spans were rejected as out of range.
     */
    public void setSelection(int start, int end) {
        setSelectionSpan(start, end, true);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Becoming visible refreshes the blinker without changing the middle handle's visibility
        // flag.
        if (visibility == VISIBLE) {
            updateHandleVisibility(false);
        }
    }

    /**
     * Finishing the action mode leads to its onDestroyActionMode, which calls endSelection and
     * clears actionMode; both mode types are checked because actionMode may hold either.
     */
    public void clearSelectionMode() {
        // Clear selection mode.
        if (actionMode instanceof androidx.appcompat.view.ActionMode) {
            ((androidx.appcompat.view.ActionMode) actionMode).finish();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && actionMode instanceof ActionMode) {
            ((ActionMode) actionMode).finish();
        }

        dragHandle = DragHandle.NONE;
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        // Repeated reports of the same range are ignored unless a configuration change was
        // recorded, so coordinates are only recomputed when something moved.
        if (textBuffer != null && (lastSelStart != selStart || lastSelEnd != selEnd || configChanged)) {

            // A collapsed selection means caret mode: any selection mode ends, the caret point is
            // cached and the middle handle is shown only if the caret is being dragged.
            if (selStart == selEnd) {
                clearSelectionMode();

                if (DebugLog.enabled) {
                    DebugLog.startTrace();
                }

                // The point may be null, in which case the caret coordinates keep their previous
                // values but the offsets are still recorded below.
                LayoutHelper.CursorPoint selectionPoint = layoutHelper.getPointForOffset(this, selStart);
                if (selectionPoint != null) {
                    cursorX = selectionPoint.x;
                    cursorY = selectionPoint.y;

                    // Keeps CENTER while the middle handle is dragged so the handle stays visible;
                    // any other region is cleared.
                    if (touchRegion != TouchRegion.CENTER) {
                        touchRegion = TouchRegion.NONE;
                    }

                    // show the handle if this is touch point

                    updateHandleVisibility(touchRegion == TouchRegion.CENTER);

                    // Scroll is posted with a delay here, unlike handle drags, which scroll
                    // immediately.
                    scrollToSelection(false);

                    // Read-only views do not report caret moves to the listener.
                    if (selectionListener != null && isEditable()) {
                        selectionListener.onCursorMoved(cursorX, cursorY, layoutHelper.getLineHeight());
                    }
                }

                if (DebugLog.enabled) {
                    DebugLog.endTrace("Touch View onSelectionChanged");
                }
            } else if (selEnd > selStart) {
                // show selection
                LayoutHelper.CursorPoint startPoint = layoutHelper.getPointForOffset(this, selStart);
                LayoutHelper.CursorPoint endPoint = layoutHelper.getPointForOffset(this, selEnd);

                // Returning here leaves lastSelStart and lastSelEnd unchanged, so the same range
                // is processed again on the next report.
                if (startPoint == null || endPoint == null) {
                    return;
                }

                startX = startPoint.x;
                startY = startPoint.y;
                endX = endPoint.x;
                endY = endPoint.y;

                startSelectionMode();
                scrollToSelection(false);
            }


            // Recorded last so the duplicate check at the top compares against the range actually
            // handled.
            lastSelStart = selStart;
            lastSelEnd = selEnd;
            configChanged = false;

            updateImeSelection();
            refreshActionModeRect();
        }

    }

    @Override
    public void relayout() {
        // Forgetting the last range forces the next onSelectionChanged after layout to recompute
        // handle coordinates.
        lastSelStart = lastSelEnd = -1;
        super.relayout();
    }

    /**
     * Returns to the "nothing placed" state: all coordinates -1, listener told the caret is gone,
     * keyboard hidden if it is attached to this view, and any selection mode finished.
     */
    public void resetSelectionState() {
        cursorX = -1;
        cursorY = -1;
        startX = -1;
        startY = -1;
        endX = -1;
        endY = -1;
        lastSelStart = -1;
        lastSelEnd = -1;

        if (selectionListener != null) {
            selectionListener.onCursorMoved(-1, -1, layoutHelper.getLineHeight());
        }

        if (inputMethodManager != null && inputMethodManager.isActive(this)) {
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }

        clearSelectionMode();
    }

    /**
     * End selection mode.
     */
    public void endSelection() {
        // Cleared first because this runs from the action mode's destroy callback and the mode
        // object is already ending.
        actionMode = null;

        if (isEditable()) {
            // If editable, reset the state to show cursor only
            setCursorPosition(Selection.getSelectionEnd(textBuffer));
        } else {
            // If not editable, reset all states.
            if (textBuffer != null) {
                Selection.removeSelection(textBuffer);
            }

            resetSelectionState();
            invalidate();
        }
    }

    /**
     * Fullscreen windows and multi-window mode return false, and startSelectionMode then falls
     * back to the support action mode.
     */
    public final boolean canShowActionMode(Activity activity) {
        if (ThemeUtils.isFullScreen(activity.getWindow())) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
            return false;
        }

        return true;
    }

    /**
     * Only one action mode is started: if actionMode is already set, this just refocuses,
     * refreshes handles and reports the range again.
     */
    public final void startSelectionMode() {

        if (getContext() instanceof AppCompatActivity && actionMode == null) {
            // The floating framework mode needs API 23 and a window where it can show; otherwise
            // the support action mode from AppCompat is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && canShowActionMode((AppCompatActivity) getContext())) {
                actionMode = ((AppCompatActivity) getContext()).startActionMode(new ActionModeCallback(), ActionMode.TYPE_FLOATING);
            } else {
                actionMode = ((AppCompatActivity) getContext()).startSupportActionMode(new SelectionActionCallback());
            }

            // Editable views also raise the keyboard when selection starts.
            if (isEditable()) {
                notifyInputViewClicked(inputMethodManager);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(this, 0, resultReceiver);
                }
            }
        }

        requestFocus();
        // Passing false hides the middle handle; the left and right handles are drawn whenever the
        // action mode is active.
        updateHandleVisibility(false);

        if (selectionListener != null) {
            selectionListener.onSelectionRangeChanged(startX, startY, endX, endY, layoutHelper.getLineHeight());
        }
    }

    public final boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * Regions are tested in the order CENTER, LEFT, RIGHT by getRegionAt; NONE means the touch
     * missed every handle.
     */
    public enum TouchRegion {
        LEFT, CENTER, RIGHT, NONE
    }

    public enum DragHandle {
        LEFT, RIGHT, NONE
    }

    /**
     * Coordinates are rounded to pixels before the Rect test; zeroed bounds never match.
     */
    public final TouchRegion getRegionAt(float x, float y) {
        int x1 = Math.round(x);
        int y1 = Math.round(y);

        if (middleHandleBounds.contains(x1, y1)) {
            return TouchRegion.CENTER;
        }
        if (leftHandleBounds.contains(x1, y1)) {
            return TouchRegion.LEFT;
        }
        if (rightHandleBounds.contains(x1, y1)) {
            return TouchRegion.RIGHT;
        }

        return TouchRegion.NONE;
    }

    /**
     * Handle the operation from context menu or IME context action.
     *
     * @param id The operation id
     * @return true if the context action has been handled, otherwise false
     */
    public final boolean performContextAction(int id) {
        // With no buffer every id, known or not, returns false.
        if (textBuffer == null) {
            return false;
        }

        try {
            String str;
            switch (id) {
                // Id 1 selects the whole text.
                case 1:
                    setSelection(0, textBuffer.length());
                    return true;
                // Id 2 cuts: copies the selected text to the clipboard, removes it, then ends
                // selection mode; with an empty selection only the mode ends.
                case 2:
                    int start = Selection.getSelectionStart(textBuffer);
                    int end = Selection.getSelectionEnd(textBuffer);

                    if (start != end) {
                        str = textBuffer.substring(start, end);
                        ClipboardUtils.setText(getContext(), str);
                        textBuffer.replace(start, end, "", 0, 0);
                    }

                    clearSelectionMode();
                    return true;
                // Id 3 copies without changing the text, then ends selection mode.
                case 3:
                    start = Selection.getSelectionStart(textBuffer);
                    end = Selection.getSelectionEnd(textBuffer);

                    if (start != end) {
                        str = textBuffer.substring(start, end);
                        ClipboardUtils.setText(getContext(), str);
                    }

                    clearSelectionMode();
                    return true;
                // Id 4 replaces the selection (or inserts at the caret when start equals end) with
                // the full clipboard text.
                case 4:
                    start = Selection.getSelectionStart(textBuffer);
                    end = Selection.getSelectionEnd(textBuffer);
                    CharSequence clip = ClipboardUtils.getText(getContext());
                    textBuffer.replace(start, end, clip, 0, clip.length());
                    return true;
                case 6:
                    // Share
                    start = Selection.getSelectionStart(textBuffer);
                    end = Selection.getSelectionEnd(textBuffer);

                    // Sharing needs a non-empty selection and an Activity context, since the
                    // chooser is started from that activity; failures are shown with their cause
                    // when one exists.
                    if (start != end) {
                        try {
                            String shareText = textBuffer.substring(start, end);
                            if (getContext() instanceof Activity) {
                                Activity activity = (Activity) getContext();
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                activity.startActivity(Intent.createChooser(shareIntent, activity.getText(StringIds.share_via)));
                            }
                        } catch (Throwable ex) {
                            AppUtils.showError(getContext(), StringIds.operation_failed, ex.getCause() != null ? ex.getCause() : ex, true);
                        }
                    }

                    return true;
                case 7: {
                    // Indent
                    IndentUtils.indent(getTextBuffer(), indentSettings);
                    return true;
                }
                case 8: {
                    // Dedent
                    DedentUtils.dedent(getTextBuffer(), indentSettings);
                    return true;
                }
                case 9: {
                    // Translate
                    start = Selection.getSelectionStart(textBuffer);
                    end = Selection.getSelectionEnd(textBuffer);
                    // Uses ACTION_PROCESS_TEXT on API 23+ and ACTION_SEND before that, then
                    // launches only the first resolved activity whose package name contains the
                    // string below; if none matches, nothing is started.
                    if (start != end) {
                        try {
                            String shareText = textBuffer.substring(start, end);
                            Intent shareIntent = new Intent();
                            shareIntent.setType("text/plain");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                shareIntent.setAction(Intent.ACTION_PROCESS_TEXT);
                                shareIntent.putExtra(Intent.EXTRA_PROCESS_TEXT, shareText);
                            } else {
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }

                            for (ResolveInfo info : getContext().getPackageManager().queryIntentActivities(shareIntent, 0)) {
                                if (info.activityInfo.packageName.contains("com.google.android.apps.translate")) {
                                    shareIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                                    getContext().startActivity(shareIntent);
                                    break;
                                }
                            }
                        } catch (Throwable ex) {
                            AppUtils.showError(getContext(), StringIds.operation_failed, ex, true);
                        }
                    }

                    return true;
                }
                // Id 5 and unknown ids fall through here.
                default:
                    // Operation not supported.
                    return false;
            }
        } catch (Exception e) {
            DebugLog.error(e);
            return false;
        }
    }

    /**
     * Selects the word at the touch point using the line layout's word range; startY and endY both
     * get the line top, since a word lies on one line, and the handle coordinates are set before
     * the selection so onSelectionChanged finds them ready.
     */
    public final boolean selectWordAt(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        int line = layoutHelper.getLineForY(this, y);

        LayoutHelper.SelectionRange selectionRange = layoutHelper.getWordRange(this, line, x);
        // A null range, such as a touch with no word under it, leaves the selection unchanged.
        if (selectionRange == null) {
            return false;
        }

        float lineY = layoutHelper.getLineTop(this, line);
        startX = selectionRange.startX;
        startY = lineY;
        endX = selectionRange.endX;
        endY = lineY;

        setSelection(selectionRange.start, selectionRange.end);

        return true;
    }

    /**
     * Handle movement only needs the floating toolbar to reposition.
     */
    public void onHandleMoved() {
        refreshActionModeRect();
    }

    /**
     * Passing null leaves middleHandleVisible unchanged and only restarts or stops the blinker;
     * the handle is then hidden by its pending timer.
     */
    public void hideHandles() {
        updateHandleVisibility(null);
    }

    /**
     * Update the visibility of handles on document view.
     *
     * @param visible to show or hide handles.
     */
    public final void updateHandleVisibility(Boolean visible) {
        // Null keeps the middle handle state and only manages the blinker; true or false sets it
        // and redraws. Showing it while the caret is visible and no action mode is active also
        // restarts a 4-second timer that hides it again.
        boolean cursorInView = isCursorInView();

        if (visible != null) {
            middleHandleVisible = visible;
            if (cursorInView && middleHandleVisible && !isActionModeActive()) {
                if (hideHandlesTask != null) {
                    // Removing first cancels the previous timer, so the four seconds count from
                    // the latest call.
                    removeCallbacks(hideHandlesTask);
                }

                if (hideHandlesTask == null) {
                    hideHandlesTask = new Runnable() {
                        @Override
                        public void run() {
                            middleHandleVisible = false;
                            invalidate();
                        }
                    };
                }
                postDelayed(hideHandlesTask, 4 * 1000);
            }
            invalidate();
        }

        // Manage the cursor blinker.
        if (cursorInView) {
            blinkStartTime = SystemClock.uptimeMillis();
            if (cursorBlinker == null) {
                cursorBlinker = new CursorBlinker(this);
            }
            cursorBlinker.removeCallbacks(cursorBlinker);
            cursorBlinker.postAtTime(cursorBlinker, blinkStartTime + 500);
        } else if (cursorBlinker != null) {
            // A hidden caret stops the blinker so no redraws are posted.
            cursorBlinker.removeCallbacks(cursorBlinker);
        }
    }

    /**
     * Brings the relevant part of the selection on screen: the left handle region while the start
     * is dragged, the right handle region while the end is dragged or a selection mode is active,
     * else the caret with the middle handle if shown.
     */
    public final void scrollToSelection(boolean immediate) {
        if (!isFocused()) {
            // Focus is requested first because the selection is shown only while the view is
            // focused.
            requestFocus();
        }

        Runnable scrollTask = new Runnable() {
            @Override
            public void run() {
                // The margin pads the requested rectangle so the target is not placed right at the
                // edge.
                int scrollAt = layoutHelper.getMargin();
                if (touchRegion == TouchRegion.LEFT || dragHandle == DragHandle.LEFT) {
                    if (startX >= 0 && startY >= 0) {
                        // The rectangle extends left by the handle width because the left handle
                        // hangs mostly left of startX; it is clamped at 0 so it never starts at a
                        // negative x.
                        int left = Math.max((int) startX - leftHandleWidth - scrollAt, 0);
                        int top = (int) startY;
                        int right = (int) startX + scrollAt;
                        int bottom = (int) Math.ceil(startY + layoutHelper.getLineHeight() + scrollAt + leftHandleHeight);
                        scrollRect.set(left, top, right, bottom);
                        requestRectangleOnScreen(scrollRect);
                    }
                } else if (touchRegion == TouchRegion.RIGHT || dragHandle == DragHandle.RIGHT || isActionModeActive()) {
                    if (endX >= 0 && endY >= 0) {
                        int left = Math.max((int) endX - scrollAt, 0);
                        int top = (int) endY;
                        // The right handle hangs mostly right of endX, so the extra width goes to
                        // the right side.
                        int right = (int) (endX + rightHandleWidth + scrollAt);
                        int bottom = (int) Math.ceil(endY + layoutHelper.getLineHeight() + scrollAt + rightHandleHeight);
                        scrollRect.set(left, top, right, bottom);
                        requestRectangleOnScreen(scrollRect);
                    }
                } else {
                    if (cursorX >= 0 && cursorY >= 0) {
                        int left = Math.max((int) (cursorX - layoutHelper.getLeftMargin()), 0);
                        int top = (int) cursorY;
                        int right = (int) (cursorX + layoutHelper.getRightMargin(TouchView.this));
                        // The middle handle's height is added only while it is visible.
                        int bottom = (int) Math.ceil(cursorY + layoutHelper.getLineHeight() + scrollAt + (middleHandleVisible ? middleHandleHeight : 0));
                        scrollRect.set(left, top, right, bottom);
                        requestRectangleOnScreen(scrollRect);
                    }
                }
            }
        };

        // Handle drags pass true for an immediate scroll; other callers post it 200 ms later on
        // the UI thread. needsScroll is cleared in both cases.
        if (immediate) {
            scrollTask.run();
        } else {
            postDelayed(scrollTask, 200);
        }
        needsScroll = false;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // A read-only view returns null, so the IME gets no connection to type into.
        if (isEditable()) {
            // These flags keep the keyboard from replacing the view with a fullscreen extract
            // editor and from showing an enter action.
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;
            // "ON" enables auto-correct; any other mode disables suggestions, and "AGGRESSIVE"
            // also adds the visible-password variation to the input type.
            if ("ON".equals(inputMode)) {
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
            } else {
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                if ("AGGRESSIVE".equals(inputMode)) {
                    outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                }
            }

            if (capSentences) {
                outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            }
            // The new connection resets batchEditDepth, and its caps mode at the current cursor is
            // reported as the initial caps mode.
            InputConnection inputConnection = new EditInputConnection();
            outAttrs.initialSelStart = Selection.getSelectionStart(textBuffer);
            outAttrs.initialSelEnd = Selection.getSelectionEnd(textBuffer);
            outAttrs.initialCapsMode = inputConnection.getCursorCapsMode(0);
            return inputConnection;
        } else {
            return null;
        }
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        // Removes the Ctrl bits before testing, so the shortcuts match with Ctrl alone and with no
        // modifier at all; any other modifier skips them.
        if (KeyEvent.metaStateHasNoModifiers(event.getMetaState() & ~KeyEvent.META_CTRL_MASK)) {
            if (keyCode == KeyEvent.KEYCODE_A) {
                performContextAction(1);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_C) {
                performContextAction(3);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_V) {
                if (isEditable()) {
                    performContextAction(4);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_X) {
                if (isEditable()) {
                    performContextAction(2);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DEL && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (textBuffer != null) {
                    int end = Selection.getSelectionStart(textBuffer);
                    if (end == Selection.getSelectionEnd(textBuffer) && end >= 0 && end <= textBuffer.length()) {
                        int start = EditorSupport.findDeleteStart(this, textBuffer, end);

                        if (start >= 0 && start < end) {
                            textBuffer.delete(start, end);
                            return true;
                        }
                    }
                }
            }
        }

        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the long-press popup if it is open.
        if (keyCode == KeyEvent.KEYCODE_BACK && popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
            return true;
        }

        // Escape ends an active selection mode instead of reaching the editor.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE && isActionModeActive()) {
            clearSelectionMode();
            return true;
        }

        // Keys go to EditorSupport first, then the text key listener, then the superclass; an
        // exception in either handler is logged and treated as not handled.
        boolean handled;
        try {
            handled = EditorSupport.handleKeyDown(this, keyCode, event);
        } catch (Throwable ex) {
            DebugLog.error(ex);
            handled = false;
        }

        if (!handled && keyListener != null) {
            try {
                handled = keyListener.onKeyDown(this, textBuffer, keyCode, event);
            } catch (Throwable ex) {
                DebugLog.error(ex);
                handled = false;
            }
        }

        if (handled || super.onKeyDown(keyCode, event)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;

        // Key-up only passes through the key listener, which may be null for read-only views; any
        // exception counts as not handled.
        try {
            handled = keyListener != null && keyListener.onKeyUp(this, textBuffer, keyCode, event);
        } catch (Exception ex) {
            handled = false;

        }
        if (handled) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return isEditable();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The flag is read and cleared by the next onSelectionChanged.
        configChanged = true;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Completes the scroll requested when the keyboard was shown, after the resize changed the
        // layout.
        if (needsScroll) {
            scrollToSelection(false);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        // Adds 30% of the right handle height so a handle below the last line still fits: with a
        // handle of 40 px, 12 px are added. The height is then capped at 0xffffff.
        Point size = layoutHelper.measure(this, width, height);
        size.y += Math.round(0.3f * rightHandleHeight);
        if (size.y > 0xffffff) {
            size.y = 0xffffff;
        }

        setMeasuredDimension(size.x, size.y);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass runs first so click handling still happens; with a buffer the result
        // reported is the gesture detector's.
        boolean result = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // The region is cleared before the detector sees the up event, and the floating
            // toolbar is refreshed once the finger lifts.
            touchRegion = TouchRegion.NONE;

            refreshActionModeRect();
        }
        if (textBuffer != null) {
            return gestureDetector.onTouchEvent(event);
        }

        return result;
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // On focus gain the keyboard is shown only when the view is editable and the caret is on a
        // visible line.
        if (gainFocus) {
            if (isEditable() && isCursorInView()) {
                // Show the input method on the focused view.
                notifyInputViewClicked(inputMethodManager);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(this, 0, resultReceiver);
                }
            }
        } else {
            // If lost focus, leave selection mode and hide the input method.
            clearSelectionMode();
            // Losing focus hides the keyboard even if it was opened for another reason.
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }

        // Restart or stop the cursor blinker
        hideHandles();
    }

    @Override
    public void getFocusedRect(Rect r) {
        int selectionEnd = Selection.getSelectionEnd(textBuffer);
        if (selectionEnd >= 0 && layoutHelper != null) {
            int selectionStart = Selection.getSelectionStart(textBuffer);
            // Start and end swapped (start after end) falls to the else branch, which uses the
            // caret-style rectangle at the end point without handle height.
            if (selectionStart >= 0 && selectionStart <= selectionEnd) {
                if (selectionStart == selectionEnd) {
                    LayoutHelper.CursorPoint point = layoutHelper.getPointForOffset(this, selectionEnd);
                    r.left = (int) point.x - 2;
                    r.top = (int) point.y;
                    r.right = r.left + 4;
                    r.bottom = (int) Math.ceil(point.y + layoutHelper.getLineHeight() + layoutHelper.getMargin() + (middleHandleVisible ? middleHandleHeight : 0));
                } else {
                    LayoutHelper.CursorPoint pointStart = layoutHelper.getPointForOffset(this, selectionStart);
                    LayoutHelper.CursorPoint pointEnd = layoutHelper.getPointForOffset(this, selectionEnd);
                    // min and max of the x values keep the rectangle valid when the selection end
                    // lies left of the start on a later line.
                    r.left = (int) Math.min(pointStart.x, pointEnd.x);
                    r.top = (int) pointStart.y;
                    r.right = (int) Math.max(pointStart.x, pointEnd.x);
                    r.bottom = (int) Math.ceil(pointEnd.y + layoutHelper.getLineHeight() + layoutHelper.getMargin() + rightHandleHeight);
                }
            } else {
                LayoutHelper.CursorPoint point = layoutHelper.getPointForOffset(this, selectionEnd);
                r.left = (int) point.x - 2;
                r.top = (int) point.y;
                r.right = r.left + 4;
                r.bottom = (int) Math.ceil(point.y + layoutHelper.getLineHeight() + layoutHelper.getMargin());
            }
        } else {
            super.getFocusedRect(r);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Text is drawn by the superclass; everything below is overlay.
        super.onDraw(canvas);

        if (drawPaused) {
            return;
        }

        // With a selection mode the two end handles are drawn and the middle handle is hidden;
        // otherwise an editable view draws the caret and maybe the middle handle and hides the end
        // handles.
        if (isActionModeActive()) {
            // Draw the left handle
            leftHandleBounds.set(Math.round(startX - leftHandleWidth * 3f / 4),
                    Math.round(startY + layoutHelper.getLineHeight()),
                    Math.round(startX + leftHandleWidth / 4f),
                    Math.round(startY + layoutHelper.getLineHeight() + leftHandleHeight));
            // The right handle mirrors that: a quarter left of endX and three quarters right, so
            // with width 40 and endX 100 it spans 90 to 130.
            rightHandleBounds.set(Math.round(endX - rightHandleWidth / 4f),
                    Math.round(endY + layoutHelper.getLineHeight()),
                    Math.round(endX + rightHandleWidth * 3f / 4),
                    Math.round(endY + layoutHelper.getLineHeight() + rightHandleHeight));
            leftHandle.setBounds(leftHandleBounds);
            leftHandle.draw(canvas);

            // Draw the right handle
            rightHandle.setBounds(rightHandleBounds);
            rightHandle.draw(canvas);

            // Hide middle handle.
            middleHandleBounds.set(0, 0, 0, 0);
        } else if (isEditable()) {
            // Draw insertion cursor line and handle.
            if (isCursorInView()) {
                // The caret is drawn only in the first half of each second since blinkStartTime:
                // 1250 ms after the start gives 250 and draws, 1700 gives 700 and skips.
                if ((SystemClock.uptimeMillis() - blinkStartTime) % 1000 < 500) {
                    canvas.drawRect(cursorX - cursorWidth, cursorY, cursorX + cursorWidth, cursorY + layoutHelper.getLineHeight(), cursorPaint);
                }

                if (middleHandleVisible) {
                    int left = Math.round(cursorX - middleHandleWidth / 2f);
                    int top = Math.round(cursorY + layoutHelper.getLineHeight());
                    // The middle handle hangs centred under the caret line; its bounds are stored
                    // for hit testing.
                    middleHandleBounds.set(left, top, left + middleHandleWidth, top + middleHandleHeight);
                    middleHandle.setBounds(middleHandleBounds);
                    middleHandle.draw(canvas);
                } else {
                    middleHandleBounds.set(0, 0, 0, 0);
                }
            }

            // End handles are zeroed so a touch can never start a left or right drag while no
            // selection mode is active.
            leftHandleBounds.set(0, 0, 0, 0);
            rightHandleBounds.set(0, 0, 0, 0);
        }
    }

    public void setInputMode(String mode) {
        // Null or an unchanged mode does nothing; a change restarts input so the IME asks
        // onCreateInputConnection for the new input type.
        if (mode != null && !mode.equals(this.inputMode)) {
            this.inputMode = mode;
            if (this.inputMethodManager != null) {
                inputMethodManager.restartInput(this);
            }
        }
    }

    public void setDrawPaused(boolean drawPaused) {
        this.drawPaused = drawPaused;
        // Manually call invalidate to refresh the view.
        this.invalidate();
    }

    @Override
    public void setTextBuffer(TextBuffer buf) {
        // The view unregisters from the old buffer before registering on the new one, so it is
        // never registered on both.
        if (textBuffer != null) {
            textBuffer.unregister(this);
        }

        super.setTextBuffer(buf);

        textBuffer.register(this);
        // Selection state from the old buffer would point at wrong offsets, so it is discarded.
        resetSelectionState();
    }

    public TextBuffer getTextBuffer() {
        return textBuffer;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Places the caret after the leading indentation of the given line; errors such as an
     * out-of-range line are shown to the user instead of thrown.
     */
    public void goToLine(int line) {
        if (textBuffer != null) {
            try {
                setCursorPosition(textBuffer.getLineStart(line) + getIndentLength(textBuffer.getLineText(line)));
            } catch (Exception e) {
                AppUtils.showError(getContext(), StringIds.operation_failed, e, true);
            }
        }
    }


    /**
     * Both spans are written as intermediate; EditorSupport.notifySelectionChanged is called after
     * the check even when the range was unchanged or invalid.
     */
    public void setSelectionRange(int start, int end) {
        int oldSelectionStart = Selection.getSelectionStart(textBuffer);
        int oldSelectionEnd = Selection.getSelectionEnd(textBuffer);
        if (oldSelectionStart != start || oldSelectionEnd != end) {
            if (textBuffer != null && start >= 0 && end >= 0 && end >= start && end <= textBuffer.length()) {
                textBuffer.setSpan(Selection.SELECTION_START, start, start, Spanned.SPAN_POINT_POINT | Spanned.SPAN_INTERMEDIATE);
                textBuffer.setSpan(Selection.SELECTION_END, end, end, Spanned.SPAN_POINT_POINT | Spanned.SPAN_INTERMEDIATE);
            }
        }

        EditorSupport.notifySelectionChanged(textBuffer);
    }

    /**
     * An invalid range (negative, reversed or past the end) leaves the old spans unchanged. Only
     * the start span is intermediate, so the end span completes the span change.
     */
    public void setSelectionSpan(int start, int end, boolean notify) {
        if (textBuffer != null && start >= 0 && end >= 0 && end >= start && end <= textBuffer.length()) {
            textBuffer.setSpan(Selection.SELECTION_START, start, start, Spanned.SPAN_POINT_POINT | Spanned.SPAN_INTERMEDIATE);
            textBuffer.setSpan(Selection.SELECTION_END, end, end, Spanned.SPAN_POINT_POINT);
        }

        if (notify) {
            EditorSupport.notifySelectionChanged(textBuffer);
        }
    }

    /**
     * Turning editing off drops the key listener, clears any selection and resets coordinates;
     * either way input restarts so the IME sees the view's new editable state.
     */
    public void setEditable(boolean editable) {
        if (editable != this.editable) {
            this.editable = editable;
            if (editable) {
                this.keyListener = TextKeyListener.getInstance();
            } else {
                this.keyListener = null;
                if (textBuffer != null) {
                    Selection.removeSelection(textBuffer);
                }

                resetSelectionState();
                invalidate();
            }

            if (inputMethodManager != null) {
                inputMethodManager.restartInput(TouchView.this);
            }
        }
    }

    /**
     * Changing capitalisation restarts input so the new input type flag reaches the IME.
     */
    public void setCapSentences(boolean value) {
        if (value != capSentences) {
            this.capSentences = value;
            if (inputMethodManager != null) {
                inputMethodManager.restartInput(this);
            }
        }
    }

    public void setIndentSettings(IndentSettings indentSettings) {
        this.indentSettings = indentSettings;
    }

    public void setCursorColor(int color) {
        cursorPaint.setColor(color);
    }

    /**
     * Handler that redraws the view every 500 ms while the caret is visible; holding the view
     * weakly lets the view be collected even with a message pending.
     */
    public static class CursorBlinker extends Handler implements Runnable {
        public final WeakReference<TouchView> viewRef;

        public CursorBlinker(TouchView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void run() {
            TouchView view = viewRef.get();
            if (view == null) {
                return;
            }
            // Removing pending posts first keeps at most one blink message queued.
            removeCallbacks(this);

            // When the caret leaves the screen the loop simply stops; updateHandleVisibility
            // restarts it.
            if (view.isCursorInView()) {
                view.invalidate();
                postDelayed(this, 500);
            }
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void initView() {
        // Focusable in touch mode so a tap can give the view focus and the keyboard.
        setFocusable(true);
        setClickable(true);
        setLongClickable(true);
        setFocusableInTouchMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false);
        }
        int color = ThemeUtils.resolveColor(getContext(), AttrIds.colorAccent);
        middleHandle = getResources().getDrawable(DrawableIds.text_select_handle_middle);
        // MULTIPLY tints the handle images with the theme accent colour.
        middleHandle.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        middleHandleWidth = middleHandle.getIntrinsicWidth();
        middleHandleHeight = middleHandle.getIntrinsicHeight();

        leftHandle = getResources().getDrawable(DrawableIds.text_select_handle_left);
        leftHandle.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        leftHandleWidth = leftHandle.getIntrinsicWidth();
        leftHandleHeight = leftHandle.getIntrinsicHeight();

        rightHandle = getResources().getDrawable(DrawableIds.text_select_handle_right);
        rightHandle.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        rightHandleWidth = rightHandle.getIntrinsicWidth();
        rightHandleHeight = rightHandle.getIntrinsicHeight();

        cursorPaint = new Paint();
        cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // One density-independent pixel, truncated to whole pixels and kept at least 1 so the
        // caret never disappears on low-density screens.
        cursorWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        if (cursorWidth < 1) {
            cursorWidth = 1;
        }

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

        // The receiver only reacts to the "shown" result; the other results of showSoftInput are
        // ignored.
        resultReceiver = new ResultReceiver(getHandler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (InputMethodManager.RESULT_SHOWN == resultCode) {
                    needsScroll = true;
                }
            }
        };

        // Editable by default, matching the initial value of the editable field.
        keyListener = TextKeyListener.getInstance();
    }

    /**
     * Support action mode used before API 23 or where the floating mode cannot show; it offers a
     * fixed toolbar and an overflow item whose submenu comes from SelectionPopupMenu.
     */
    public class SelectionActionCallback
            implements androidx.appcompat.view.ActionMode.Callback {
        private SelectionActionCallback() {
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode actionMode, MenuItem item) {
            try {
                // Item 5 only opens the submenu, so its click is consumed here instead of reaching
                // performContextAction.
                if (item.getItemId() == 5) {
                    return true;
                }
                return performContextAction(item.getItemId());
            } catch (Throwable e) {
                // After an out-of-memory error a collection is requested before the error dialog
                // is shown.
                if (e instanceof OutOfMemoryError) {
                    System.gc();
                }

                AppUtils.showError(getContext(), StringIds.operation_failed, e, true);
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode actionMode) {
            // Destroying the mode by any means, such as back or finish, ends the selection.
            endSelection();
        }

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode actionMode, Menu menu) {
            // Item ids double as performContextAction ids: 1 select all, 2 cut, 3 copy, 4 paste, 5
            // the overflow submenu. Text labels get a leading space when the resource allows item
            // text.
            actionMode.setTag("selection_mode");

            boolean allowItemText = getContext().getResources().getBoolean(BoolIds.allowActionModeItemText);

            if (allowItemText) {
                menu.add(0, 1, 0, " " + getContext().getString(StringIds.select_all));
                menu.add(0, 2, 0, " " + getContext().getString(StringIds.cut));
                menu.add(0, 3, 0, " " + getContext().getString(StringIds.copy));
                menu.add(0, 4, 0, " " + getContext().getString(StringIds.paste));
                menu.add(0, 5, 0, " " + getContext().getString(StringIds.more));
            } else {
                menu.add(0, 1, 0, StringIds.select_all);
                menu.add(0, 2, 0, StringIds.cut);
                menu.add(0, 3, 0, StringIds.copy);
                menu.add(0, 4, 0, StringIds.paste);
                menu.add(0, 5, 0, StringIds.more);
            }

            MenuItem item = menu.findItem(5);
            if (item != null) {
                // The action provider supplies the submenu for item 5.
                MenuItemCompat.setActionProvider(item, new SelectionPopupMenu(getContext()));
            }

            return true;
        }

        @Override
        @SuppressLint("PrivateResource")
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode actionMode, Menu menu) {
            CharSequence title;
            if (getContext().getResources().getBoolean(BoolIds.allowActionModeTitle)) {
                title = getContext().getText(StringIds.text_selection);
            } else {
                title = null;
            }

            actionMode.setTitle(title);
            actionMode.setSubtitle(null);

            boolean allowItemText = getContext().getResources().getBoolean(BoolIds.allowActionModeItemText);

            int color = ThemeUtils.resolveColor(getContext(), AttrIds.textColor2);

            // With item text allowed each item shows icon and text; otherwise icons only, always
            // on the bar.
            int showAction = allowItemText ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_ALWAYS;
            for (int i = 0, size = menu.size(); i < size; i++) {
                MenuItem item = menu.getItem(i);
                MenuItemCompat.setShowAsAction(item, showAction);

                switch (item.getItemId()) {
                    case 1: {
                        Drawable drawable = AppCompatResources.getDrawable(getContext(), DrawableIds.ic_select_all_24dp);
                        // SRC_ATOP recolours each icon with the theme text colour while keeping
                        // its shape.
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        item.setIcon(drawable);
                        break;
                    }
                    case 2: {
                        Drawable drawable = AppCompatResources.getDrawable(getContext(), DrawableIds.abc_ic_menu_cut_mtrl_alpha);
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        item.setIcon(drawable);
                        // Cut needs an editable view, and paste additionally needs text on the
                        // clipboard.
                        item.setVisible(isEditable());
                        break;
                    }
                    case 3: {
                        Drawable drawable = AppCompatResources.getDrawable(getContext(), DrawableIds.abc_ic_menu_copy_mtrl_am_alpha);
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        item.setIcon(drawable);
                        break;
                    }
                    case 4: {
                        Drawable drawable = AppCompatResources.getDrawable(getContext(), DrawableIds.abc_ic_menu_paste_mtrl_am_alpha);
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        item.setIcon(drawable);
                        item.setVisible(canPaste() && isEditable());
                        break;
                    }
                    case 5: {
                        Drawable drawable = AppCompatResources.getDrawable(getContext(), DrawableIds.ic_overflow_24dp);
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        item.setIcon(drawable);
                        break;
                    }
                }

            }

            return true;
        }
    }


    /**
     * Builds the overflow submenu for the support action mode from scratch each time it is opened,
     * so availability checks reflect the current buffer and installed apps.
     */
    public class SelectionPopupMenu extends ActionProvider {
        @Override
        public boolean hasSubMenu() {
            return true;
        }

        public SelectionPopupMenu(Context context) {
            super(context);
        }

        @Override
        @SuppressLint("UseCompatLoadingForDrawables")
        public void onPrepareSubMenu(SubMenu subMenu) {
            subMenu.clear();

            boolean light = ThemeUtils.isLightTheme(getContext());

            // Share is always offered; translate only when the package in the check below is
            // installed.
            MenuItem item = subMenu.add(StringIds.share);
            item.setIcon(getContext().getResources().getDrawable(light ? DrawableIds.l_share : DrawableIds.d_share));
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return performContextAction(6);
                }
            });

            if (AppUtils.isPackageInstalled(getContext(), "com.google.android.apps.translate")) {
                item = subMenu.add(StringIds.translate);
                item.setIcon(getContext().getResources().getDrawable(light ? DrawableIds.l_translate : DrawableIds.d_translate));
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return performContextAction(9);
                    }
                });
            }

            // Indent and dedent change the text, so read-only views stop after share and
            // translate.
            if (!isEditable()) {
                return;
            }

            boolean enabled = IndentUtils.canIndent(getTextBuffer());
            item = subMenu.add(StringIds.indent);
            Drawable drawable = getContext().getResources().getDrawable(light ? DrawableIds.l_indent : DrawableIds.d_indent);
            // Items that cannot act are disabled and their icons dimmed to alpha 100 of 255.
            drawable.setAlpha(enabled ? 255 : 100);
            item.setIcon(drawable);
            item.setEnabled(enabled);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return performContextAction(7);
                }
            });

            enabled = DedentUtils.canDedent(getTextBuffer());
            item = subMenu.add(StringIds.dedent);
            drawable = getContext().getResources().getDrawable(light ? DrawableIds.l_dedent : DrawableIds.d_dedent);
            drawable.setAlpha(enabled ? 255 : 100);
            item.setEnabled(enabled);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return performContextAction(8);
                }
            });
            item.setIcon(drawable);
        }

        @Override
        public View onCreateActionView() {
            return null;
        }
    }

    /**
     * Connects the IME to the view's buffer: editing calls go to the buffer directly, while
     * selection reads clamp their ranges and refuse requests over 102400 characters.
     */
    public class EditInputConnection extends BaseInputConnection {

        public EditInputConnection() {
            // The second argument requests full editor mode, so the base class edits the Editable
            // from getEditable.
            super(TouchView.this, true);

            // A fresh connection always starts outside any batch edit, so a count left over from
            // an earlier connection cannot block selection updates.
            batchEditDepth = 0;
        }

        @Override
        public Editable getEditable() {
            return textBuffer;
        }

        @Override
        public boolean setSelection(int start, int end) {
            if (textBuffer == null) {
                return false;
            }

            return super.setSelection(start, end);
        }

        @Override
        public boolean beginBatchEdit() {
            // Do not update IME selection during batch edit.
            if (batchEditDepth >= 0) {
                batchEditDepth++;
                return true;
            }
            return false;
        }

        @Override
        public boolean endBatchEdit() {
            // An unmatched end returns false; only the outermost end sends the pending selection
            // to the IME.
            if (batchEditDepth > 0) {
                batchEditDepth--;
                if (batchEditDepth == 0) {
                    updateImeSelection();
                }

                return true;
            }
            return false;
        }

        @Override
        public boolean performContextMenuAction(int id) {
            switch (id) {
                // Maps the standard context menu ids to the shared actions; paste does nothing
                // without clipboard text, and every mapped id reports handled.
                case android.R.id.selectAll: {
                    performContextAction(1);
                    return true;
                }
                case android.R.id.cut: {
                    performContextAction(2);
                    return true;
                }
                case android.R.id.copy: {
                    performContextAction(3);
                    return true;
                }
                case android.R.id.paste: {
                    if (canPaste()) {
                        performContextAction(4);
                    }
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean clearMetaKeyStates(int states) {
            if (textBuffer == null) {
                return false;
            }

            if (keyListener != null) {
                try {
                    // Key listeners that do not implement clearMetaKeyState throw
                    // AbstractMethodError, which is ignored.
                    keyListener.clearMetaKeyState(TouchView.this, textBuffer, states);
                } catch (AbstractMethodError ignored) {
                }
            }

            return true;
        }

        @Override
        public CharSequence getTextBeforeCursor(int length, int flags) {
            SpannableStringBuilder content = textBuffer;
            if (content == null) {
                return null;
            }

            int selectionStart = Selection.getSelectionStart(textBuffer);
            int selectionEnd = Selection.getSelectionEnd(textBuffer);
            // A reversed selection is treated as a caret at its lower end, and no text is returned
            // before offset 0.
            if (selectionStart > selectionEnd) {
                selectionStart = selectionEnd;
            }

            if (selectionStart <= 0) {
                return "";
            }

            // The length is clamped to the characters available: caret at 10 with a request for 50
            // returns offsets 0 to 10.
            if (length > selectionStart) {
                length = selectionStart;
            }

            if (length > 1024 * 100) {
                return null;
            }

            // The style flag decides between a spanned subsequence and a plain string copy.
            if ((flags & InputConnection.GET_TEXT_WITH_STYLES) != 0) {
                return content.subSequence(selectionStart - length, selectionStart);
            } else {
                return TextUtils.substring(content, selectionStart - length, selectionStart);
            }
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            SpannableStringBuilder content = textBuffer;
            if (content == null || request == null) {
                return null;
            }

            int selectionStart = Selection.getSelectionStart(textBuffer);
            int selectionEnd = Selection.getSelectionEnd(textBuffer);

            int contentLength = textBuffer.length();
            // Texts of at most 102400 characters are sent whole with offsets relative to 0;
            // partial offsets -1 tell the IME the whole text is replaced.
            if (contentLength <= 1024 * 100) {
                // All datas
                final ExtractedText et = new ExtractedText();
                et.startOffset = 0;
                et.selectionStart = selectionStart;
                et.selectionEnd = selectionEnd;
                if ((request.flags & InputConnection.GET_TEXT_WITH_STYLES) != 0) {
                    et.text = textBuffer.subSequence(0, contentLength);
                } else {
                    et.text = textBuffer.substring(0, contentLength);
                }
                et.partialEndOffset = -1;
                et.partialStartOffset = -1;
                return et;
            } else if (selectionStart >= 0 && selectionEnd >= selectionStart && selectionEnd <= textBuffer.length()) {
                // data in the selected scope
                int startLine = textBuffer.getLineForOffset(selectionStart);
                int endLine = textBuffer.getLineForOffset(selectionEnd);
                int lineCount = textBuffer.getLineCount();
                int contentStartPos = textBuffer.getLineStart(startLine);
                // The selected range is widened to whole lines; the end stops just before the
                // newline that starts the next line, or at the text end for the last line.
                int contentEndPos = endLine >= lineCount - 1 ? textBuffer.length() : textBuffer.getLineStart(endLine + 1) - 1;

                // If the selected lines end within the first 102400 characters, the text from the
                // start to that point is sent, keeping selection offsets absolute.
                if (contentEndPos <= 1024 * 100) {
                    // Datas from the start to the end of the selected lines
                    final ExtractedText et = new ExtractedText();
                    et.startOffset = 0;
                    et.selectionStart = selectionStart;
                    et.selectionEnd = selectionEnd;
                    if ((request.flags & InputConnection.GET_TEXT_WITH_STYLES) != 0) {
                        et.text = textBuffer.subSequence(0, contentEndPos);
                    } else {
                        et.text = textBuffer.substring(0, contentEndPos);
                    }
                    et.partialEndOffset = -1;
                    et.partialStartOffset = -1;
                    return et;
                } else if ((contentEndPos - contentStartPos) <= 1024 * 100) {
                    // part datas
                    final ExtractedText et = new ExtractedText();
                    et.startOffset = contentStartPos;
                    et.selectionStart = selectionStart - contentStartPos;
                    et.selectionEnd = selectionEnd - contentStartPos;
                    if ((request.flags & InputConnection.GET_TEXT_WITH_STYLES) != 0) {
                        et.text = textBuffer.subSequence(contentStartPos, contentEndPos);
                    } else {
                        et.text = textBuffer.substring(contentStartPos, contentEndPos);
                    }
                    et.partialEndOffset = -1;
                    et.partialStartOffset = -1;
                    return et;
                }
            }

            // A selection too large for all three tiers, or an invalid selection, gives the IME no
            // extracted text.
            return null;
        }

        @Override
        public CharSequence getTextAfterCursor(int length, int flags) {
            SpannableStringBuilder content = textBuffer;
            if (content == null) {
                return null;
            }

            int selectionStart = Selection.getSelectionStart(textBuffer);
            int selectionEnd = Selection.getSelectionEnd(textBuffer);
            // Text is read from the higher selection end, treating a negative end as 0.
            if (selectionStart > selectionEnd) {
                selectionEnd = selectionStart;
            }
            if (selectionEnd < 0) {
                selectionEnd = 0;
            }

            // Clamped to the remaining text: buffer length 50, end 45 and a request for 20 return
            // 5 characters.
            if (selectionEnd + length > textBuffer.length()) {
                length = textBuffer.length() - selectionEnd;
            }

            if (length > 1024 * 100) {
                return null;
            }

            if ((flags & InputConnection.GET_TEXT_WITH_STYLES) != 0) {
                return content.subSequence(selectionEnd, selectionEnd + length);
            } else {
                return TextUtils.substring(content, selectionEnd, selectionEnd + length);
            }
        }
    }

    /**
     * Floating action mode used on API 23+ when canShowActionMode allows it; every item id goes
     * straight to performContextAction, and the content rect keeps the toolbar next to the
     * selection.
     */
    public class ActionModeCallback
            extends ActionMode.Callback2 {

        private ActionModeCallback() {
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            endSelection();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            try {
                return performContextAction(item.getItemId());
            } catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    System.gc();
                }

                AppUtils.showError(getContext(), StringIds.operation_failed, e, true);
                return false;
            }

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTag("selection_mode");
            // Ids match performContextAction: 1 select all, 2 cut, 3 copy, 4 paste, 6 share, 9
            // translate, 7 indent, 8 dedent.
            menu.add(0, 1, 0, StringIds.select_all);
            menu.add(0, 2, 0, StringIds.cut);
            menu.add(0, 3, 0, StringIds.copy);
            menu.add(0, 4, 0, StringIds.paste);
            menu.add(0, 6, 0, StringIds.share);
            menu.add(0, 9, 0, StringIds.translate);
            menu.add(0, 7, 0, StringIds.indent);
            menu.add(0, 8, 0, StringIds.dedent);
            return true;
        }

        @Override
        @SuppressLint("PrivateResource")
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            CharSequence title;
            if (getContext().getResources().getBoolean(BoolIds.allowActionModeTitle)) {
                title = getContext().getText(StringIds.text_selection);
            } else {
                title = null;
            }

            mode.setTitle(title);
            mode.setSubtitle(null);

            // Indent and dedent are enabled from the buffer's current state each time the mode is
            // prepared; translate is shown only when the package in the check is installed.
            MenuItem item = menu.findItem(7);
            if (item != null) {
                item.setEnabled(IndentUtils.canIndent(getTextBuffer()));
            }

            item = menu.findItem(8);
            if (item != null) {
                item.setEnabled(DedentUtils.canDedent(getTextBuffer()));
            }

            item = menu.findItem(9);
            if (item != null) {
                item.setVisible(AppUtils.isPackageInstalled(getContext(), "com.google.android.apps.translate"));
            }

            return true;
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            int[] writeBuf = new int[2];
            getLocationInWindow(writeBuf);

            // The rectangle spans from the start point to the end point in window coordinates,
            // raised by 20% of a handle height at the top and extended by a line plus 30% of a
            // handle at the bottom.
            int left = writeBuf[0] + Math.round(startX);
            int top = writeBuf[1] + Math.round(startY - rightHandleHeight * 0.2f);
            int right = writeBuf[0] + Math.round(endX);
            int bottom = writeBuf[1] + Math.round(endY + layoutHelper.getLineHeight() + rightHandleHeight * 0.3f);

            // During a handle drag, and when the selection lies entirely outside the nearest
            // scroll view, the bottom becomes Integer.MIN_VALUE, leaving a rectangle whose bottom
            // is above its top.
            if (touchRegion == TouchRegion.LEFT || touchRegion == TouchRegion.RIGHT) {
                bottom = Integer.MIN_VALUE;
            } else {
                View scrollParent = findScrollParent(TouchView.this.getParent());
                if (scrollParent != null) {
                    scrollParent.getLocationInWindow(writeBuf);

                    if (bottom < writeBuf[1] || top > writeBuf[1] + scrollParent.getHeight()) {
                        bottom = Integer.MIN_VALUE;
                    }
                }
            }

            outRect.set(left, top, right, bottom);
        }

        /**
         * Walks up the parent chain and returns the nearest ScrollView ancestor, or null when
         * there is none.
         */
        public final View findScrollParent(ViewParent parent) {
            if (parent == null) {
                return null;
            }

            if (parent instanceof ScrollView) {
                return (ScrollView) parent;
            }

            return findScrollParent(parent.getParent());
        }
    }
}
