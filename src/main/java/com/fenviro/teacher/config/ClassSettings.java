/*
 * Copies the grade and class held in Config.mClassInfo to and from the current user's preferences,
 * through Config's user-scoped getters and setters.
 */
package com.fenviro.teacher.config;

public class ClassSettings {

	/**
	 * 保存教育班级设置
	 */
	public static void saveSettings() {
		// Each put commits separately, so the five values are not written atomically.
		Config.putString(Config.GRADE_ID, Config.mClassInfo.uGrade.gradeId);
		Config.putString(Config.GRADE_NAME, Config.mClassInfo.uGrade.gradeName);
		Config.putString(Config.CLASS_ID, Config.mClassInfo.uClass.classId);
		Config.putString(Config.CLASS_NAME, Config.mClassInfo.uClass.className);
		Config.putInt(Config.COLUMN_COUNT, Config.mClassInfo.uClass.colCount);
	}

	/**
	 * 初始化教育班级设置
	 */
	public static void initSettings() {
		// Missing keys give empty ids and names, and the column count defaults to 10.
		Config.mClassInfo.uGrade.gradeId = Config.getString(Config.GRADE_ID, "");
		Config.mClassInfo.uGrade.gradeName = Config.getString(Config.GRADE_NAME, "");
		Config.mClassInfo.uClass.classId = Config.getString(Config.CLASS_ID, "");
		Config.mClassInfo.uClass.className = Config.getString(Config.CLASS_NAME, "");
		Config.mClassInfo.uClass.colCount = Config.getInt(Config.COLUMN_COUNT, 10);
	}

}
