/*
 * Holds application settings as static fields and reads and writes them through SharedPreferences.
 * Global values go to the shared "cfg_info" file. All others go to a file named after the current
 * user from UserDataUtils.getUserName(), so they follow whichever user is active. getSettings runs
 * at application start and loads the global user name. initUserSettings loads per-user display
 * settings and must run after the user is known and MyApp's context is set. Every put commits
 * immediately.
 */
package com.fenviro.teacher.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.net.beans.UClassInfo;
import com.fenviro.teacher.net.http.UserDataUtils;
import com.fenviro.teacher.util.SystemUtils;
import com.fenviro.teacher.util.Utils;

public class Config {

	public static final int UI_MODE_TABLET = 0;
	public static final int UI_MODE_MOBILE = 1;
	public static final int MAX_COLUMNS = 20;

	public final static String USER_NAME = "userName";
	public final static String IS_LAN = "isLAN";
	public final static String LOCK_SCR = "isLockScr";

	public final static String GRADE_ID = "gradeId";
	public final static String GRADE_NAME = "gradeName";
	public final static String CLASS_ID = "classId";
	public final static String CLASS_NAME = "className";
	public final static String COLUMN_COUNT = "columnCount";
	public final static String SEAT_ROWS = "seatRows";

	public final static String STUDENT_VIEW_MODE = "studentViewMode";
	public final static String SESSION_VIEW_MODE = "sessionViewMode";
	public final static String CLASS_VIEW_MODE = "classViewMode";
	public final static String VIEW_MODE = "viewMode";
	public final static String UI_MODE = "uiMode";

	public final static String WARNING_TABLET_MODE = "warningTabletMode";

	public final static String QUICK_WINDOW_X = "mQuickWindowX";
	public final static String QUICK_WINDOW_y = "mQuickWindowY";
	public final static String HIDE_NAVIGATION = "isHideNavigation";
	public final static String SHOW_LOCK_WINDOW = "isShowLockWindow";
	public final static String SHOW_SCREEN = "isShowScreen";
	public final static String SHOW_BATTERY = "isShowBattery";

	public static UClassInfo mClassInfo = new UClassInfo();

	public static boolean isHideNavigation, isShowScreen, isShowLockWindow, isShowBattery;

	public static int mQuickWindowX, mQuickWindowY;

	public static boolean isLockScr = false, mWarningTabletMode;

	public static int studentViewMode, sessionViewMode, classViewMode, viewMode, uiMode;

	public static int nameIndex;

	public static String userName = "", hostName = "", className = "";

	public static boolean isLAN = false;

	private static final String CONFIG_NAME = "cfg_info";
	public static final String INSTALL = "install";
	public static final String INSTALLED = "installed";

	public static boolean installed = false;

	/**
	 * 获取设置
	 *
	 * @param context 上下文
	 */
	public static void getSettings(Context context) {
		// userName comes from the global file, while the INSTALLED flag below is kept in the
		// user-scoped file.
		userName = getString(true, USER_NAME, "");
		installed = getBoolean(INSTALLED, false);
		if (!installed) {
			putBoolean(INSTALLED, true);
		}
	}

	/**
	 * 初始化用户设置
	 */
	public static void initUserSettings() {
		// Screen size is fetched first because it supplies the quick-window defaults.
		Point screenPoint = Utils.getScreenSize(MyApp.getContext());
		isLockScr = getBoolean(LOCK_SCR, false);
		// uiMode defaults to UI_MODE_MOBILE when nothing is stored.
		uiMode = getInt(UI_MODE, UI_MODE_MOBILE);
		mWarningTabletMode = getBoolean(WARNING_TABLET_MODE, false);
		// -1 marks an unstored value; tablets then get mode 1 and other devices get 0, and that
		// choice is not written back here.
		studentViewMode = getInt(STUDENT_VIEW_MODE, -1);
		if (studentViewMode == -1) {
			studentViewMode = SystemUtils.isTabletDevice() ? 1 : 0;
		}
		classViewMode = getInt(CLASS_VIEW_MODE, 0);
		sessionViewMode = getInt(SESSION_VIEW_MODE, 0);
		viewMode = getInt(VIEW_MODE, 0);
		// The default quick-window position is the screen's right and bottom edges, with y raised
		// by 125dp. For example, on a 1920px-high screen where dip2px turns 125dp into 250px, y
		// starts at 1670.
		mQuickWindowX = getInt(QUICK_WINDOW_X, screenPoint.x);
		mQuickWindowY = getInt(QUICK_WINDOW_y, screenPoint.y - Utils.dip2px(MyApp.getContext(), 125f));
		isHideNavigation = getBoolean(HIDE_NAVIGATION, false);
		isShowLockWindow = getBoolean(SHOW_LOCK_WINDOW, true);
		isShowScreen = getBoolean(SHOW_SCREEN, true);
		isShowBattery = getBoolean(SHOW_BATTERY, true);
		// Runs last so that its first-run override replaces the viewMode just read.
		initMode();
	}

	/**
	 * 初始化模式
	 */
	private static void initMode() {
		// INSTALL is absent only on the first call for this user's file. In that case, a physical
		// screen size below 8 from Utils.getScreenPhysicalSize forces viewMode to 0 and stores it,
		// and the flag is then set so this happens once.
		if (!getBoolean(INSTALL, false)) {
			if (Utils.getScreenPhysicalSize(MyApp.getContext()) < 8)
				putInt(Config.VIEW_MODE, (viewMode = 0));
			putBoolean(INSTALL, true);
		}
	}

	/**
	 * 保存SP里常量值
	 *
	 * @param isGlobal 是全局的
	 * @param key 键
	 * @param value 值
	 */
	public static void putString(boolean isGlobal, String key, String value) {
		// commit() writes synchronously, and its boolean result is ignored.
		getEditor(isGlobal).putString(key, value).commit();
	}

	/**
	 * 获取SP里常量值
	 *
	 * @param isGlobal 是全局的
	 * @param key 键
	 * @param defValue 默认值
	 * @return 键对应的值，如果不存在就是defValue
	 */
	public static String getString(boolean isGlobal, String key, String defValue) {
		return getSP(isGlobal).getString(key, defValue);
	}

	/**
	 * 保存SP里常量值
	 *
	 * @param key 键
	 * @param value 键对应的值
	 */
	public static void putString(String key, String value) {
		// Without isGlobal, the value goes to the user-scoped file.
		getEditor(false).putString(key, value).commit();
	}

	/**
	 * 获取SP里常量值
	 *
	 * @param key 键
	 * @param defValue 默认值
	 * @return 键对应的值，如果不存在就是defValue
	 */
	public static String getString(String key, String defValue) {
		return getSP(false).getString(key, defValue);
	}

	/**
	 * 保存SP里常量值
	 *
	 * @param key 键
	 * @param value 键对应的值
	 */
	public static void putInt(String key, int value) {
		getEditor(false).putInt(key, value).commit();
	}

	/**
	 * 保存SP里常量值
	 *
	 * @param key 键
	 * @param value 键对应的值
	 */
	public static void putBoolean(String key, boolean value) {
		getEditor(false).putBoolean(key, value).commit();
	}

	/**
	 * 获取SP里常量值
	 *
	 * @param key 键
	 * @param defValue 默认值
	 * @return 键对应的值，如果不存在就是defValue
	 */
	public static int getInt(String key, int defValue) {
		return getSP(false).getInt(key, defValue);
	}

	/**
	 * 获取SP里常量值
	 *
	 * @param key 键
	 * @param defValue 默认值
	 * @return 键对应的值，如果不存在就是defValue
	 */
	public static boolean getBoolean(String key, boolean defValue) {
		return getSP(false).getBoolean(key, defValue);
	}

	/**
	 * 获取Shared Preferences
	 *
	 * @param isGlobal 是全局的
	 * @return Shared Preferences
	 */
	private static SharedPreferences getSP(boolean isGlobal) {
		// The file name decides the scope: "cfg_info" for global values, otherwise the current
		// user name, so a different user name reads a different file.
		return MyApp.getContext().getSharedPreferences(isGlobal ? CONFIG_NAME : UserDataUtils.getUserName(), Context.MODE_PRIVATE);
	}

	/**
	 * 获取编辑器
	 *
	 * @param isGlobal 是全局的
	 * @return 编辑器
	 */
	private static SharedPreferences.Editor getEditor(boolean isGlobal) {
		SharedPreferences sp = getSP(isGlobal);
		return sp != null ? sp.edit() : null;
	}
}
