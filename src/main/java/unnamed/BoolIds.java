package unnamed;

import com.draravel.edit.R;

/** Resource ids of R.bool under the names the code uses. */
public final class BoolIds {
    public static final int allowActionModeItemText = R.bool.allowActionModeItemText;
    public static final int allowActionModeTitle = R.bool.allowActionModeTitle;
}
