package unnamed;

import com.draravel.edit.R;

/** Styleable arrays and indices of R.styleable under the names the code uses. */
public final class Styleable {
    public static final int[] MaxHeightLinearLayout = R.styleable.MaxHeightLinearLayout;
    public static final int MaxHeightLinearLayout_maxHeight = R.styleable.MaxHeightLinearLayout_maxHeight;
}
