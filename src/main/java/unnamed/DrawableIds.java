/*
 * Each constant holds the R.drawable id of the same name, so the values follow the generated R
 * class at build time. Code can reach these drawables through this class without importing R.
 */
package unnamed;

import com.draravel.edit.R;

/** Resource ids of R.drawable under the names the code uses. */
public final class DrawableIds {
    public static final int abc_ic_menu_copy_mtrl_am_alpha = R.drawable.abc_ic_menu_copy_mtrl_am_alpha;
    public static final int abc_ic_menu_cut_mtrl_alpha = R.drawable.abc_ic_menu_cut_mtrl_alpha;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = R.drawable.abc_ic_menu_paste_mtrl_am_alpha;
    /**
     * The d_ and l_ constants form pairs for the same four actions (dedent, indent, share,
     * translate), which stay in step only by their names.
     */
    public static final int d_dedent = R.drawable.d_dedent;
    public static final int d_indent = R.drawable.d_indent;
    public static final int d_share = R.drawable.d_share;
    public static final int d_translate = R.drawable.d_translate;
    public static final int ic_overflow_24dp = R.drawable.ic_overflow_24dp;
    public static final int ic_select_all_24dp = R.drawable.ic_select_all_24dp;
    public static final int l_dedent = R.drawable.l_dedent;
    public static final int l_indent = R.drawable.l_indent;
    public static final int l_share = R.drawable.l_share;
    public static final int l_translate = R.drawable.l_translate;
    /**
     * The three handles (left, middle, right) are kept together here.
     */
    public static final int text_select_handle_left = R.drawable.text_select_handle_left;
    public static final int text_select_handle_middle = R.drawable.text_select_handle_middle;
    public static final int text_select_handle_right = R.drawable.text_select_handle_right;
}
