package com.fenviro.teacher.google.zxing.utils;

import android.hardware.Camera;

public class CommonUtil {

    /**
     * 摄像头是否可用：能打开并读取参数就可用，检测后立即释放
     */
    public static boolean isCameraCanUse() {
        boolean canUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
            // 没有后置摄像头时open返回null
            mCamera.getParameters();
        } catch (Exception e) {
            canUse = false;
        } finally {
            if (mCamera != null) {
                mCamera.release();
            }
        }
        return canUse;
    }
}
