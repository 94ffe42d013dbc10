package unnamed;

import com.draravel.edit.R;

/** Resource ids of R.id under the names the code uses. */
public final class ViewIds {
    public static final int listView = R.id.listView;
    public static final int text = R.id.text;
}
