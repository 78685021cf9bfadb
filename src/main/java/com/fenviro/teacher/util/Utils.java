/*
 * Small helpers for sleeping, the clock, dp conversion, screen size and the app version. Several
 * of them just pass through to ScreenUtils, ThreadUtils and SoftUtil, and the version lookups fill
 * in the app's own package name.
 */
package com.fenviro.teacher.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.fenviro.teacher.net.lan.screen.ScreenUtils;
import com.fenviro.teacher.net.lan.screen.ThreadUtils;
import com.fenviro.teacher.update.SoftUtil;

/**
 * 常用工具
 */
public class Utils {

    /**
     * 线程睡眠，被中断时直接返回
     */
    public static void sleep(long timeMillis) {
        ThreadUtils.sleep(timeMillis);
    }

    public static long sysTime() {
        return System.currentTimeMillis();
    }

    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds instead of truncating: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5
        // pixels rather than 4.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 获取context所在显示的大小（不含系统装饰）
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taken from the context's resources, so width and height follow that context's current
        // configuration, such as its orientation.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * 获取屏幕的大小，可能为null
     */
    public static Point getScreenSize() {
        return ScreenUtils.getScreenSize();
    }

    /**
     * 获取屏幕实际大小（含系统装饰），失败时为null
     */
    public static Point getScreenSizeReal() {
        return ScreenUtils.getScreenSizeReal();
    }

    public static int getScreenOrientation() {
        return ScreenUtils.getScreenOrientation();
    }

    /**
     * 屏幕对角线尺寸（英寸）
     */
    public static double getScreenPhysicalSize(Context context) {
        return ScreenUtils.getScreenPhysicalSize(context);
    }

    public static String getAppVersionName(Context context) {
        // Looks up this app's own package, so it returns the installed app's version name.
        return SoftUtil.getVersionName(context, context.getPackageName());
    }

    public static int getAppVersionCode(Context context) {
        return SoftUtil.getVersionCode(context, context.getPackageName());
    }
}
