package unnamed;

import com.draravel.edit.R;

/** Resource ids of R.attr under the names the code uses. */
public final class AttrIds {
    public static final int colorAccent = R.attr.colorAccent;
    public static final int contentShadow = R.attr.contentShadow;
    public static final int textColor2 = R.attr.textColor2;
    public static final int topShadow = R.attr.topShadow;
}
