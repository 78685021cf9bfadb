/*
 * Holds string IDs for option-menu entries; ID_VIEW_MESSAGE has the same text as
 * Const.VIEW_MESSAGE, so the two compare equal.
 */
package com.fenviro.teacher.consts;

/**
 * 选项菜单ID
 */

public class MenuID {
    public static final String ID_PC_SYNC_SCREEN = "pc_sync_screen";
    public static final String ID_LOCK_SCREEN = "lock_screen";
    public static final String ID_VIEW_MESSAGE = "view_message";
    public static final String ID_PREVIEW_SCREEN = "preview_screen";
    public static final String ID_MONITOR_SCREEN = "monitor_screen";
}
