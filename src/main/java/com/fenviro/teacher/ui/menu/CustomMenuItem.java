/*
 * Holds one popup menu entry: an icon resource, icon padding, a title and a key that
 * CustomContextMenu.findMenuItemByKey matches on. The getters for icon, padding and title are
 * package-private and read by the menu when it builds its rows. Changes made through setTitle and
 * setIcon appear the next time the menu is shown.
 */
package com.fenviro.teacher.ui.menu;

/**
 * 弹出菜单项：图标、标题和标识
 */
public class CustomMenuItem {

    // 图标资源，0 表示没有图标
    private int icon;
    // 图标内边距（dp），-1 表示默认值
    private int iconPadding = -1;
    private String title;
    // 菜单标识
    private String key;

    public CustomMenuItem(String title, String key) {
        // No icon (0) and the default padding (-1).
        this(0, -1, title, key);
    }

    public CustomMenuItem(int icon, String title, String key) {
        this(icon, -1, title, key);
    }

    /**
     * @param iconPadding 图标内边距（dp）
     */
    public CustomMenuItem(int icon, int iconPadding, String title, String key) {
        this.icon = icon;
        this.iconPadding = iconPadding;
        this.title = title;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    int getIcon() {
        return icon;
    }

    int getIconPadding() {
        return iconPadding;
    }

    String getTitle() {
        return title;
    }
}
