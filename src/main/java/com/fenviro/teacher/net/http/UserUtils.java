/*
 * Keeps the logged-in user and token in static fields that UserManager reads when building request
 * bodies. It also stores users locally in an xUtils database opened from MyApp.appConfig, looking
 * rows up by user name. Database errors are printed and turned into an empty list, null or false
 * rather than thrown. Fixed option lists for class names, UI modes and password questions are
 * supplied here too, plus a check for forbidden characters in names.
 */
package com.fenviro.teacher.net.http;

import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.bean.User;
import com.fenviro.teacher.net.beans.Question;
import com.fenviro.teacher.util.TxUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.SqlInfo;
import org.xutils.ex.DbException;
import org.xutils.x;

public class UserUtils {
	public static User user = new User();
	public static String token = "";

	public static List<User> queryAllUsers() {
		DbManager db = x.getDb(MyApp.appConfig);
		List<User> list = null;
		try {
			list = db.selector(User.class).findAll();
		} catch (DbException e) {
			e.printStackTrace();
		}

		if (list == null)
			list = new ArrayList<User>();

		return list;
	}

	/**
	 * When the name exists and newUser is false, the found id is copied so saveOrUpdate overwrites
	 * that row. When the name exists and newUser is true, nothing is written and true is returned.
	 * A DbException yields false.
	 */
	public static boolean saveLocalUser(User user, boolean newUser) {
		boolean flag = true;
		DbManager db = x.getDb(MyApp.appConfig);
		try {
			User u = db.selector(User.class).where("user_name", "=", user.userName).findFirst();
			if (u != null) {// 用户名已经存在
				if (!newUser) {// 不是新用户，则更新已有记录
					user.id = u.id;
					db.saveOrUpdate(user);
				}
			} else {
				//新用户
				flag = db.saveBindingId(user);
			}
		} catch (DbException e) {
			e.printStackTrace();
			flag = false;
		}

		return flag;
	}

	public static void updateUserPassword(User user, String password) {
		DbManager db = x.getDb(MyApp.appConfig);
		try {
			// Raw SQL against tb_users, matched by user_name; a failure is only printed, and the
			// caller gets no signal.
			SqlInfo sqlInfo = new SqlInfo(
					"update tb_users set password=? where user_name=?");
			sqlInfo.addBindArg(new KeyValue("password", password));
			sqlInfo.addBindArg(new KeyValue("user_name", user.userName));
			db.execNonQuery(sqlInfo);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public static boolean saveLocalUser(User user) {
		return saveLocalUser(user, false);
	}

	public static User findUserByUserName(String userName) {
		DbManager db = x.getDb(MyApp.appConfig);
		try {
			User user = db.selector(User.class).where("user_name", "=", userName)
					.findFirst();
			if (user != null)
				return user;
		} catch (DbException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 获取所有班级名称
	 */
	public static List<String> getAllClassName() {
		List<String> mList = new ArrayList<String>();
		// The bound is inclusive, so this yields 50 labels, from "班级 1" to "班级 50".
		for (int i = 1; i <= MAX_CLASS_INDEX; i++) {
			mList.add("班级 " + i);
		}
		return mList;
	}
	
	public static List<String> getAllUIMode() {
		List<String> mList = new ArrayList<String>();
		mList.add("平板模式");
		mList.add("手机模式");
		return mList;
	}
	
	/**
	 * 获取注册时可选择的隐私问题
	 */
	public static List<Question> getRegisterQuestions() {
		List<Question> list = new ArrayList<Question>(); 
		// Entry 0 is a selection prompt, not a real question.
		list.add(new Question(0, "请选择找回密码问题"));
		list.add(new Question(1, "你的家庭住址在哪里？"));
		list.add(new Question(2, "你的电话号码是多少？"));
		list.add(new Question(3, "你最喜欢的人？"));
		list.add(new Question(4, "你最喜欢的歌曲？"));
		
		return list;
	}
	
	private static final String invalidChar = " *?/\\,";
	/**
	 * A name TxUtils reports empty is not flagged; otherwise any one listed character marks it, so
	 * "a/b" returns true.
	 */
	public static boolean isInvalidName(String name) {
		if (TxUtils.isEmpty(name))
			return false;
		
		for (int i = 0; i < invalidChar.length(); i++) {
			if (name.contains(invalidChar.substring(i, i + 1)))
				return true;
		}
		
		return false;
	}

	public static String getToken() {
		return token;
	}
	
	public static String getUserId() {
		return user.userId;
	}

	private static final int MAX_CLASS_INDEX = 50;
}
