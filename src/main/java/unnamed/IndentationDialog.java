/*
 * Shows the indentation choices as a single-choice list in an AlertDialog with a custom title
 * view. Labels are built parallel to VALUES, so tapping position i stores VALUES[i]. The stored
 * "indentation" value picks the checked row, and a tap both writes the choice and dismisses the
 * dialog, with no OK step.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Chooses what indent and dedent insert and remove: a tab or 2, 4 or 8 spaces, stored under
 * "indentation" as "TAB", "2", "4" or "8" (default "4"). A tap stores the choice and closes.
 */
public class IndentationDialog {
    /**
     * Order matters: each label index maps to the same index here, and index 2 ("4") is the entry
     * marked as default further down.
     */
    private static final String[] VALUES = {"TAB", "2", "4", "8"};

    private final Context context;

    public IndentationDialog(Context context) {
        this.context = context;
    }

    public void show() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String[] names = new String[VALUES.length];
        // Position 0 gets the tab label. Each later position fills the spaces pattern with its
        // count; for example, VALUES[3] "8" gives the eight-spaces label.
        names[0] = context.getString(StringIds.tab);
        for (int i = 1; i < VALUES.length; i++) {
            names[i] = MessageFormat.format(context.getString(StringIds.spaces), VALUES[i]);
        }
        // The default marker is tied to position 2 by index, so reordering VALUES means moving
        // this index too.
        names[2] += " (" + context.getString(StringIds.default_value) + ")";

        View titleView = LayoutInflater.from(context).inflate(LayoutIds.dialog_title, null);
        ((TextView) titleView.findViewById(IdRes.name)).setText(StringIds.indentation);

        // indexOf gives -1 for a stored value not in VALUES, which leaves no row checked. With
        // nothing stored, "4" yields 2.
        int checked = Arrays.asList(VALUES).indexOf(prefs.getString("indentation", "4"));
        new AlertDialog.Builder(context).setCustomTitle(titleView)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    prefs.edit().putString("indentation", VALUES[which]).apply();
                    dialog.dismiss();
                })
                .setNegativeButton(StringIds.cancel, null)
                .create().show();
    }
}
