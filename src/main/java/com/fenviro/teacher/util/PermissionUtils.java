/*
 * Checks and requests the runtime permissions the app needs. requestNormalPermissions asks only
 * for the missing ones among four storage, camera and audio permissions, and the answer arrives
 * later in the activity's onRequestPermissionsResult with request code 0. The overlay permission
 * has no runtime dialog, so it goes through the system settings page; the caller learns the
 * outcome in onActivityResult, where canDrawOverlays can be checked again.
 */
package com.fenviro.teacher.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态权限
 */
public class PermissionUtils {

    private static final int REQUEST_CODE_NORMAL_PERMISSIONS = 0;

    // 存储（用户数据、下载、拍照）、相机（扫一扫、拍照）、录音（语音消息）
    private static final String[] NORMAL_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * 申请正常权限
     *
     * @return 已全部获得返回true，否则申请缺少的权限并返回false
     */
    public static boolean requestNormalPermissions(Activity activity) {
        List<String> list = new ArrayList<String>();
        for (String permission : NORMAL_PERMISSIONS) {
            // For example, with the camera granted and the other three denied, three permissions
            // are requested.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }

        if (list.isEmpty()) {
            return true;
        }

        // The request runs asynchronously, so false is returned even if the user grants everything
        // moments later.
        ActivityCompat.requestPermissions(activity, list.toArray(new String[list.size()]), REQUEST_CODE_NORMAL_PERMISSIONS);
        return false;
    }

    /**
     * 申请绘制覆盖（悬浮窗）权限
     *
     * @return 已允许返回true，否则打开系统设置页（结果回到onActivityResult的requestCode）并返回false
     */
    public static boolean requestDrawOverlaysPermission(Activity activity, int requestCode) {
        if (canDrawOverlays(activity)) {
            return true;
        }

        try {
            // The package URI opens the settings page for this app instead of the list of all
            // apps.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            // If no activity takes the intent, the result is still false, the same as when the
            // page did open.
            e.printStackTrace();
        }
        return false;
    }

    public static boolean canDrawOverlays(Context context) {
        // Below API 23 the overlay permission is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }
}
