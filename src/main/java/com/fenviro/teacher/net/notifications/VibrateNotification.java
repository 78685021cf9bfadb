/*
 * Vibrates the phone once for 100 ms, ignoring any error, such as a missing service.
 */
package com.fenviro.teacher.net.notifications;

import android.content.Context;
import android.os.Vibrator;

/**
 * 手机震动通知
 * 
 */
public class VibrateNotification {

    public static void start(Context context) {
        try {
            Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (mVibrator != null) {
                // The duration is in milliseconds.
                mVibrator.vibrate(100);
            }
        } catch (Throwable e) {
        }
    }
}
