/*
 * The popup turns each ActionItem's title resource into a row, in list order. A row's position is
 * therefore also that item's index in items. A click dismisses the popup and then runs the item's
 * onClick. Being focusable and outside-touchable, it also closes on a touch outside it.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

/** A popup listing actions by title; a click runs the action and closes the popup. */
public class ActionPopup extends PopupWindow {

    /**
     * A subclass supplies onClick; titleRes must be a string resource id, since it is passed to
     * getString.
     */
    public abstract static class ActionItem {
        public final int titleRes;

        public ActionItem(int titleRes) {
            this.titleRes = titleRes;
        }

        public abstract void onClick();
    }

    public ActionPopup(Context context, final List<ActionItem> items) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(LayoutIds.context, null);
        ListView listView = contentView.findViewById(ViewIds.listView);
        // Titles keep the order of items, which the click handler's position lookup depends on.
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = context.getString(items.get(i).titleRes);
        }
        listView.setAdapter(new ArrayAdapter<>(context, LayoutIds.context_item, ViewIds.text, titles));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Dismissed first, so the popup is already gone when the action runs.
            dismiss();
            items.get(position).onClick();
        });
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
    }
}
