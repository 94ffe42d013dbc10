/*
 * Copies ids from R.layout into constants, so code names its layouts through this class; each
 * value is only the generated resource id.
 */
package unnamed;

import com.draravel.edit.R;

/** Resource ids of R.layout under the names the code uses. */
public final class LayoutIds {
    public static final int context = R.layout.context;
    public static final int context_item = R.layout.context_item;
    public static final int dialog_title = R.layout.dialog_title;
    public static final int pref_category = R.layout.pref_category;
    public static final int pref_item = R.layout.pref_item;
    public static final int pref_switch = R.layout.pref_switch;
    public static final int single_choice = R.layout.single_choice;
}
