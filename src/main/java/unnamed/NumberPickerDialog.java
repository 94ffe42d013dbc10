/*
 * Shows an AlertDialog that holds a NumberPicker centred in a FrameLayout, under a custom title.
 * The picker displays text labels in place of bare numbers so that the default can carry a marker.
 * OK passes the picker's value at that moment to the subclass's onValueSelected; Cancel only
 * closes.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Picks a number between min and max, starting at value; the default value is marked in the
 * list. OK hands the picked value to onValueSelected.
 */
public abstract class NumberPickerDialog {
    private final Context context;
    private final int title;
    private final int min;
    private final int max;
    private final int value;
    private final int defaultValue;

    public NumberPickerDialog(Context context, int title, int min, int max, int value, int defaultValue) {
        this.context = context;
        this.title = title;
        this.min = min;
        this.max = max;
        this.value = value;
        this.defaultValue = defaultValue;
    }

    public abstract void onValueSelected(int value);

    public void show() {
        // There is one label per value in min..max, and label i stands for min + i. For example,
        // min 8 and max 32 give 25 labels, with labels[0] being "8". If max is below min, the
        // array size is negative and the call throws.
        String[] labels = new String[max - min + 1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(min + i);
            if (min + i == defaultValue) {
                labels[i] += " (" + context.getString(StringIds.default_value) + ")";
            }
        }

        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // Min and max are set first, so the labels array has exactly one entry for each value in
        // the picker's range.
        picker.setDisplayedValues(labels);
        picker.setValue(value);

        FrameLayout frame = new FrameLayout(context);
        frame.addView(picker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        View titleView = LayoutInflater.from(context).inflate(LayoutIds.dialog_title, null);
        ((TextView) titleView.findViewById(IdRes.name)).setText(title);

        new AlertDialog.Builder(context).setCustomTitle(titleView).setView(frame)
                .setPositiveButton(StringIds.ok, (dialog, which) -> onValueSelected(picker.getValue()))
                .setNegativeButton(StringIds.cancel, null)
                .create().show();
    }
}
