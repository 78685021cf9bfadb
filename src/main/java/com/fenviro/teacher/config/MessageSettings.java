package com.fenviro.teacher.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.net.attributes.TextAttr;
import com.fenviro.teacher.net.http.UserDataUtils;
import com.fenviro.teacher.net.notifications.SoundNotification;

/**
 * 消息设置
 *
 */
public class MessageSettings {

	/**
	 * These keys share the per-user preference file with Config keys, so their names must not
	 * collide.
	 */
	public static final String FONT_COLOR = "fontColor";
	public static final String FONT_ITALIC = "fontItalic";
	public static final String FONT_BOLD = "fontBold";
	public static final String FONT_SIZE = "fontSize";

	public static final String MESSAGE_LIGHT = "isMessageLight";
	public static final String MESSAGE_NOTIFY = "isMessageNotify";
	public static final String MESSAGE_SOUND = "isMessageSound";
	public static final String MESSAGE_WINDOW = "isMessageWindow";
	public static final String MESSAGE_VIBRATE = "isMessageVibrate";

	public static boolean isMessageWindow, isMessageVibrate, isMessageLight, isMessageNotify, isMessageSound;

	public static TextAttr mTextAttr = new TextAttr();

	/**
	 * 初始化
	 */
	public static void initSettings() {
		// getFloat takes an int default, widened to float, so 14 becomes 14.0f.
		mTextAttr.fontSize = getFloat(FONT_SIZE, 14);
		mTextAttr.fontBold = getBoolean(FONT_BOLD, false);
		mTextAttr.fontItalic = getBoolean(FONT_ITALIC, false);
		mTextAttr.fontColor = getInt(FONT_COLOR, Color.BLACK);

		isMessageNotify = getBoolean(MESSAGE_NOTIFY, true);
		isMessageLight = getBoolean(MESSAGE_LIGHT, true);
		isMessageSound = getBoolean(MESSAGE_SOUND, true);
		isMessageWindow = getBoolean(MESSAGE_WINDOW, false);
		isMessageVibrate = getBoolean(MESSAGE_VIBRATE, true);

		// The sound player is initialised only when sound is enabled at load time.
		if (isMessageSound) {
			SoundNotification.init(MyApp.getContext());
		}
	}

	/**
	 * 保存文字设置
	 */
	public static void saveTextSettings() {
		putFloat(FONT_SIZE, mTextAttr.fontSize);
		putBoolean(FONT_BOLD, mTextAttr.fontBold);
		putBoolean(FONT_ITALIC, mTextAttr.fontItalic);
		putInt(FONT_COLOR, mTextAttr.fontColor);
	}

	/**
	 * 保存消息设置
	 */
	public static void saveMessageSettings() {
		putBoolean(MESSAGE_SOUND, isMessageSound);
		putBoolean(MESSAGE_LIGHT, isMessageLight);
		putBoolean(MESSAGE_NOTIFY, isMessageNotify);
		putBoolean(MESSAGE_WINDOW, isMessageWindow);
		putBoolean(MESSAGE_VIBRATE, isMessageVibrate);
	}

	/**
	 * 保存浮点值
	 *
	 * @param key 键
	 * @param value 值
	 */
	public static void putFloat(String key, float value) {
		// All values go to the current user's file. commit writes synchronously and the result is
		// ignored.
		getEditor().putFloat(key, value).commit();
	}

	/**
	 * 保存整型值
	 *
	 * @param key 键
	 * @param value 值
	 */
	public static void putInt(String key, int value) {
		getEditor().putInt(key, value).commit();
	}

	/**
	 * 保存布尔型值
	 *
	 * @param key 键
	 * @param value 值
	 */
	public static void putBoolean(String key, boolean value) {
		getEditor().putBoolean(key, value).commit();
	}

	/**
	 * 保存字符串值
	 *
	 * @param key 键
	 * @param value 值
	 */
	public static void putString(String key, String value) {
		getEditor().putString(key, value).commit();
	}

	/**
	 * 获取整型值
	 *
	 * @param key 键
	 * @param defValue 默认值
	 * @return 整型值
	 */
	public static int getInt(String key, int defValue) {
		return getSP().getInt(key, defValue);
	}

	/**
	 * 获取浮点型值
	 *
	 * @param key 键
	 * @param defValue 默认值
	 * @return 浮点型值
	 */
	public static float getFloat(String key, int defValue) {
		return getSP().getFloat(key, defValue);
	}

	/**
	 * 获取布尔值
	 *
	 * @param key 键
	 * @param defValue 默认值
	 * @return 布尔值
	 */
	public static boolean getBoolean(String key, boolean defValue) {
		return getSP().getBoolean(key, defValue);
	}

	/**
	 * 获取字符串值
	 *
	 * @param key 键
	 * @param defValue 默认值
	 * @return 字符串值
	 */
	public static String getString(String key, String defValue) {
		return getSP().getString(key, defValue);
	}

	/**
	 * 获取当前用户的SharedPreferences
	 *
	 * @return SharedPreferences
	 */
	protected static SharedPreferences getSP() {
		// This is the same per-user file that Config uses for non-global keys, so a user switch
		// changes which values are read.
		return MyApp.getContext().getSharedPreferences(UserDataUtils.getUserName(), Context.MODE_PRIVATE);
	}

	/**
	 * 获取编辑器
	 *
	 * @return 编辑器
	 */
	private static SharedPreferences.Editor getEditor() {
		SharedPreferences sp = getSP();
		return sp != null ? sp.edit() : null;
	}
}
