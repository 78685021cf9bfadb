/*
 * Converts strings to and from Base64 using the platform's default charset and Base64.DEFAULT,
 * whose encoder inserts line breaks. Null or empty input yields an empty string. Invalid Base64
 * passed to base64ToString makes Base64.decode throw.
 */
package com.fenviro.teacher.util;

import android.util.Base64;

public class StringUtils {
	public static String stringToBase64(String str) {
		String value = "";

		if (str != null && str.length() > 0) {
			value = Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
			if (value == null) {
				value = "";
			}
		}

		return value;
	}

	public static String base64ToString(String str) {
		String value = "";

		if (str != null && str.length() > 0) {
			value = new String(Base64.decode(str, Base64.DEFAULT));
			if (value == null) {
				value = "";
			}
		}

		return value;
	}
}
