/*
 * Holds display mode numbers, a no-selection marker and ARGB colour values.
 */
package com.fenviro.teacher.consts;

public class UIConst {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_SEAT = 1;
    public static final int MODE_SELECT = 2;

    /**
     * VIEW_MODE_NULL and NO_SELECTED are -1, outside the valid modes and indexes that start at 0.
     */
    public static final int VIEW_MODE_NULL = -1;
    public static final int VIEW_MODE_LIST = 0;
    public static final int VIEW_MODE_GRID = 1;

    public static final int NO_SELECTED = -1;

    /**
     * Colours are ARGB ints with alpha FF, so all are fully opaque.
     */
    public static final int CONTEXT_MENU_COLOR = 0xFF606060;

    public static final int MENU_COLOR_NORMAL = 0xFFB0B0B0;
    public static final int MENU_COLOR_SELECTED = 0xFF04BEFE;
}
