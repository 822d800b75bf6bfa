/*
 * Holds twenty named int values and no behaviour, so callers read fields directly and no call
 * order matters. Sixteen are constant expressions that the Java compiler copies into calling
 * classes. Four are blank finals set in the static block, and reading any of those four first runs
 * class initialization.
 */
package ui.resources;

public final class AnimResIds {
    /**
     * Values start at 2130837504 and rise by one per field in declaration order through
     * 2130837523, so no two fields share a value.
     */
    public static final int design_appbar_state_list_animator = 2130837504;
    /**
     * Java requires a blank final to be assigned exactly once in the static block below. Because
     * it is not a constant expression, it cannot serve as a switch case label.
     */
    public static final int design_fab_hide_motion_spec;
    public static final int design_fab_show_motion_spec;
    public static final int linear_indeterminate_line1_head_interpolator = 2130837507;
    public static final int linear_indeterminate_line1_tail_interpolator = 2130837508;
    public static final int linear_indeterminate_line2_head_interpolator = 2130837509;
    public static final int linear_indeterminate_line2_tail_interpolator = 2130837510;
    public static final int mtrl_btn_state_list_anim = 2130837511;
    public static final int mtrl_btn_unelevated_state_list_anim = 2130837512;
    public static final int mtrl_card_state_list_anim = 2130837513;
    public static final int mtrl_chip_state_list_anim = 2130837514;
    public static final int mtrl_extended_fab_change_size_collapse_motion_spec = 2130837515;
    public static final int mtrl_extended_fab_change_size_expand_motion_spec = 2130837516;
    public static final int mtrl_extended_fab_hide_motion_spec = 2130837517;
    public static final int mtrl_extended_fab_show_motion_spec = 2130837518;
    public static final int mtrl_extended_fab_state_list_animator = 2130837519;
    public static final int mtrl_fab_hide_motion_spec = 2130837520;
    public static final int mtrl_fab_show_motion_spec = 2130837521;
    public static final int mtrl_fab_transformation_sheet_collapse_spec;
    public static final int mtrl_fab_transformation_sheet_expand_spec;

    // Assigned at class initialization, so these are not compile-time constants.
    static {
        // 2130837505 and 2130837506 fill the slots between design_appbar_state_list_animator and
        // the line1 head interpolator, which keeps the sequence unbroken.
        design_fab_hide_motion_spec = 2130837505;
        design_fab_show_motion_spec = 2130837506;
        mtrl_fab_transformation_sheet_collapse_spec = 2130837522;
        mtrl_fab_transformation_sheet_expand_spec = 2130837523;
    }
}
