/*
 * Numbers the settings categories 0 to 3: base, lock, message and user.
 */
package com.fenviro.teacher.consts;

/**
 * 设置信息常量
 */

public class SettingConst {
    public static final int TYPE_BASE = 0;
    public static final int TYPE_LOCK = 1;
    public static final int TYPE_MESSAGE = 2;
    public static final int TYPE_USER = 3;
}
