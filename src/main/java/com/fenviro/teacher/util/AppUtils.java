/*
 * Opens a URI in whichever installed app handles ACTION_VIEW for it.
 */
package com.fenviro.teacher.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 应用工具
 */
public class AppUtils {

    /**
     * 用系统中能处理的应用打开网址
     *
     * @return 没有可处理的应用或打开失败时返回false
     */
    public static boolean runUri(Context context, String url) {
        boolean isSuccess = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A context that isn't an Activity, such as the application, can only start an
            // activity in a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }
}
