package unnamed;

import com.draravel.edit.R;

/** Resource ids of R.id under the names the code uses. */
public final class IdRes {
    public static final int name = R.id.name;
    public static final int radio = R.id.radio;
    public static final int text = R.id.text;
}
