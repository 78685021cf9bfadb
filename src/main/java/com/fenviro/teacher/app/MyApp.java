/*
 * Sets up shared static state when the application starts: the debug flag from the manifest's
 * debuggable bit, the application context and package name, stored settings, xUtils and a database
 * configuration, then the Wi-Fi sleep policy. Other classes read this state through the static
 * getters. Config builds its SharedPreferences from getContext(), so the context must be set
 * before any settings load. initCurrentUserDB must be called separately once a user is known,
 * because it places the database in that user's directory.
 */
package com.fenviro.teacher.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.fenviro.teacher.config.Config;
import com.fenviro.teacher.net.http.UserDataUtils;
import com.fenviro.teacher.net.lan.screen.ScreenSettings;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.WifiUtils;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 应用程序
 *
 */
public class MyApp extends Application {

    /**
     * 博喻名称
     */
	public final static String APP_TITLE = "博喻";

    /**
     * 调试函数开关
     */
	public static boolean DEBUG = false;

    /**
     * 是否主运行
     */
	public static boolean isMainRun = false;
    /**
     * 数据库配置
     */
	public static DbManager.DaoConfig config, appConfig;
    /**
     * 应用目录名称
     */
	public static final String APP_DIR_NAME = "FenviroTeacher";
    /**
     * 应用名称
     */
	private static String AppName;
    /**
     * 应用上下文
     */
	private static Context mAppContext;

	@Override
	public void onCreate() {
		// mAppContext is assigned before Config.getSettings because Config reads it through
		// getContext(), and x.Ext.init must come before initUserDB and any later x.getDb call.
		super.onCreate();
        // 是否调试
		DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // 上下文
		mAppContext = getApplicationContext();
        // 应用名称
		AppName = getPackageName();
        // 应用设置
		Config.getSettings(this);
        // 屏幕设置
		ScreenSettings.getSettings();
        // xUtils
		x.Ext.init(this);
        // 用户数据库
		initUserDB();
        // 设置Wifi休眠策略
		WifiUtils.setWifiDormancy(this);
	}

    /**
     * 是否为调试设备
     *
     * @return 是
     */
	public static boolean isDebugDevice() {
		// True only when the device serial equals the one fixed serial string.
		return "B7E5T17622004149".equals(Build.SERIAL);
	}

    /**
     * 在调试阶段打印信息
     */
	private void initDebug() {
		if (DEBUG) {
			Dbg.print("info=" + Build.SERIAL);
        }
    }

    /**
     * 初始化用户数据库
     */
	private void initUserDB() {
		appConfig = new DbManager.DaoConfig().setDbName("fenviro.db").setDbVersion(1);
	}

    /**
     * 初始化当前用户数据库
     */
	public static void initCurrentUserDB() {
		// Same file name and version as appConfig, but the directory is the current user's "db"
		// folder, so each user gets a separate message database.
		MyApp.config = new DbManager.DaoConfig().setDbName("fenviro.db").setDbVersion(1);
		MyApp.config.setDbDir(UserDataUtils.getUserDirFrom("db"));
		DbManager db = x.getDb(MyApp.config);
		try {
			// "create table if not exists" makes repeated calls harmless, and the unique messageId
			// column makes a second insert with the same messageId fail.
			db.execNonQuery("create table if not exists tb_message_records("
					+ "id integer primary key autoincrement,"
					+ "messageId varchar(255) unique,"
					+ "time varchar(255),"
					+ "clientId varchar(255),"
					+ "isSendOut boolean,"
					+ "isRead boolean,"
					+ "type integer,"
					+ "content text,"
					+ "title text,"
					+ "attr varchar(1024),"
					+ "paramInt integer"
					+ ")");
		} catch (DbException e) {
			// A failure is only logged, and the method returns normally either way.
			e.printStackTrace();
			Dbg.error("MyApp", e);
		}
	}

    /**
     * 获取应用名称
     *
     * @return 应用名称
     */
	public static String getAppName() {
		return AppName;
	}

    /**
     * 获取上下文
     *
     * @return 上下文
     */
	public static Context getContext() {
		return mAppContext;
	}

}
