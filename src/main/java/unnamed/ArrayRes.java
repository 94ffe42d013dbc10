package unnamed;

import com.draravel.edit.R;

/** Resource ids of R.array under the names the code uses. */
public final class ArrayRes {
    public static final int line_breaks = R.array.line_breaks;
    public static final int themes = R.array.themes;
}
