/*
 * Wakes the screen through UIUtils.wakeUpScreen, passing false.
 */
package com.fenviro.teacher.net.notifications;

import com.fenviro.teacher.ui.UIUtils;

/**
 * 屏幕亮屏通知
 *
 */
public class LightNotification {

    public static void start() {
        UIUtils.wakeUpScreen(false);
    }
}
