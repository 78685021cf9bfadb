/*
 * Holds the screen display style, transfer quality and smooth-zoom flag in static fields, loaded
 * from and saved to the private SharedPreferences file "ScreenSettings". getSettings fills the
 * fields and should run before they are read; saveSettings writes each value with its own commit.
 */
package com.fenviro.teacher.net.lan.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.fenviro.teacher.app.MyApp;

public class ScreenSettings
{

    /**
     * Preference key names; they are not final, so changing one at runtime changes where values
     * are read and written.
     */
    public static String SCREEN_DISPLAY = "screenDisplay";
    public static String SCREEN_QUALITY = "screenQuality";
    public static String SMOOTH_ZOOM = "smoothZoom";
    
    /**
     * Quality levels run from 0 to 2, matching the cases in ScreenUtils.qualityToCompress (0→30,
     * 1→50, 2→80).
     */
    public static final int MAX_SCREEN_QUALITY = 2;
    public static final int DEFAULT_SCREEN_QUALITY = 2;
    
    public static int screenDisplay; // 屏幕要显示的样式
    public static int screenQuality; // 传屏质量
    public static boolean smoothZoom = false; // 是否打开平滑缩放
    private static final String configName = "ScreenSettings";

    public static void getSettings()
    {
        // Display style falls back to TransferScreen.Display.NORMAL when nothing is stored.
        screenDisplay = getInt(SCREEN_DISPLAY, TransferScreen.Display.NORMAL);
        // 传屏质量固定为默认值，不读取已保存的设置
        screenQuality = DEFAULT_SCREEN_QUALITY;
        smoothZoom = getBool(SMOOTH_ZOOM, false);
        if (screenQuality < 0 || screenQuality > MAX_SCREEN_QUALITY)
            screenQuality = DEFAULT_SCREEN_QUALITY;
    }

    public static void saveSettings()
    {
        putInt(SCREEN_DISPLAY, screenDisplay);
        putInt(SCREEN_QUALITY, screenQuality);
        putBool(SMOOTH_ZOOM, smoothZoom);
    }

    private static void putInt(String name, int value)
    {
        // commit() writes synchronously on the calling thread, one write per key.
        getEditor().putInt(name, value).commit();
    }

    private static void putBool(String name, boolean value)
    {
        getEditor().putBoolean(name, value).commit();
    }

    private static int getInt(String name, int def)
    {
        return getSP().getInt(name, def);
    }

    private static boolean getBool(String name, boolean def)
    {
        return getSP().getBoolean(name, def);
    }

    protected static SharedPreferences getSP()
    {
        // Depends on MyApp.getContext() being available when settings are read or written.
        return MyApp.getContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
    }

    private static Editor getEditor()
    {
        Editor editor = null;
        SharedPreferences sp = getSP();
        if (sp != null)
        {
            editor = sp.edit();
        }
        return editor;
    }
}
