/*
 * Debug-only logging and toast helpers that do nothing unless MyApp.DEBUG is set. Every print
 * overload ends in print(Object...), which joins its arguments into one Log.e line under a fixed
 * tag.
 */
package com.fenviro.teacher.util;

import android.util.Log;
import android.widget.Toast;

import com.fenviro.teacher.app.MyApp;

import java.util.List;

public class Dbg {

	private static final String TAG = "fly235";

	public static void print(Object... info) {
		if (MyApp.DEBUG) {
			if (info != null && info.length > 0) {
				String msg = null;
				StringBuilder sb = new StringBuilder();
				for (Object obj : info) {
					if (obj != null) {
						msg = obj.toString();
						sb.append(msg).append(",").append("    ");
					} else {
						// A null argument contributes only a comma, so its position still shows in
						// the output.
						sb.append(",");
					}
				}

				msg = sb.toString();
				// Non-null entries end with spaces, so a trailing comma appears only when the last
				// argument was null. For example, print("a", null) builds "a,    ," and logs "a,
				// ".
				if (msg.endsWith(",")) {
					msg = sb.deleteCharAt(sb.length() - 1).toString();
				}

				Log.e(TAG, msg);
			}
		}
	}

	public static void toast(CharSequence msg) {
		if (MyApp.DEBUG) {
			Toast.makeText(MyApp.getContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	public static void print(List<String> list) {
		Object[] obj = (list != null) ? list.toArray() : new Object[] {""};
		print(obj);
	}

	public static void error(Throwable e) {
		error("", e);
	}

	public static void error(String tag, Throwable e) {
		print(tag + " 异常类型：" + e.toString());
	}
}
