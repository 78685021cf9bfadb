/*
 * Static helpers for the screen: a mapping from quality level to a compression value, the screen
 * size in three forms (full display size through reflection, system display metrics, physical
 * diagonal in inches) and the current orientation.
 */
package com.fenviro.teacher.net.lan.screen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.fenviro.teacher.app.MyApp;

import java.lang.reflect.Method;

public class ScreenUtils
{
    // 质量简单转压缩质量，小于0按0处理
    public static int qualityToCompress(int quality)
    {
        int compressQuality;
        // Negatives are clamped to 0, so -5 gives 30; values above 2 go to the default branch, so
        // 3 gives 50.
        switch (Math.max(quality, 0))
        {
        case 0:
            compressQuality = 30;
            break;
        case 1:
            compressQuality = 50;
            break;
        case 2:
            compressQuality = 80;
            break;
        default:
            compressQuality = 50;
            break;
        }
        return compressQuality;
    }

    /**
     * 获取屏幕实际大小，通过反射调用 Display.getRealMetrics (DisplayMetrics outMetrics)，
     * 
     * 其中 widthPixels、heightPixels 包含 system decoration 的宽度和高度。失败时返回 null。
     */
    public static Point getScreenSizeReal(Context context)
    {
        Display mDisplay;
        WindowManager mWindowManager;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = mWindowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        int realWidth, realHeight;
        Point point = null;
        try
        {
            // getRealMetrics is looked up by reflection; on Android versions before API 17 the
            // method is missing, the exception is caught and null is returned.
            Class<?> c = Class.forName("android.view.Display");
            // 取得Display对象中getRealMetrics的方法引用
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            // Display对象调用getRealMetrics方法且系统返回的DisplayMetrics对象被赋给dm;
            method.invoke(mDisplay, dm);
            realWidth = dm.widthPixels;
            realHeight = dm.heightPixels;
            point = new Point(realWidth, realHeight);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return point;
    }

    /**
     * Same as above, using the application context.
     */
    public static Point getScreenSizeReal()
    {
        return getScreenSizeReal(MyApp.getContext());
    }

    // 获取屏幕的大小
    public static Point getScreenSize()
    {
        // System display metrics can leave out system decorations such as the navigation bar, so
        // this can be smaller than getScreenSizeReal.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        if (metrics != null)
            return new Point(metrics.widthPixels, metrics.heightPixels);
        return null;
    }

    public static double getScreenPhysicalSize(Context ctx)
    {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Diagonal in pixels divided by the density's dpi. For 1080x1920 at density 3.0: about
        // 2202.9 px / 480 ≈ 4.59 inches. The density is a bucket value, so the result is
        // approximate.
        double diagonalPixels = Math.sqrt(Math.pow(metrics.widthPixels, 2) + Math.pow(metrics.heightPixels, 2));
        return diagonalPixels / (DisplayMetrics.DENSITY_DEFAULT * metrics.density);
    }

    public static int getScreenOrientation()
    {
        // Returns the Configuration orientation constant, e.g. ORIENTATION_PORTRAIT or
        // ORIENTATION_LANDSCAPE.
        return Resources.getSystem().getConfiguration().orientation;
    }
}
