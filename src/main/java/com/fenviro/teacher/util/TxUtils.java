/*
 * Null-tolerant checks for strings and collections: emptiness, having content that also rejects
 * the literal text null, equality that never matches empty values, and a mobile number pattern.
 */
package com.fenviro.teacher.util;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 文本工具
 */
public class TxUtils {

    // 大陆手机号：1开头的11位数字
    private static final Pattern PHONE_NUMBER = Pattern.compile("^1\\d{10}$");

    /**
     * 字符串不为null且长度大于0
     */
    public static boolean has(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * 集合不为null且不为空
     */
    public static boolean has(Collection<?> list) {
        return list != null && !list.isEmpty();
    }

    public static boolean isEmpty(String s) {
        return !has(s);
    }

    public static boolean isEmpty(List<?> list) {
        return !has(list);
    }

    /**
     * 有实际内容：去掉空白后不为空，且不是JSON的"null"
     */
    public static boolean hasValue(String s) {
        if (s == null) {
            return false;
        }
        String value = s.trim();
        // "  null " trims to "null" and gives false, while "NULL" gives true since equals is
        // case-sensitive.
        return value.length() > 0 && !"null".equals(value);
    }

    public static boolean isEmptyValue(String s) {
        return !hasValue(s);
    }

    /**
     * 两个字符串都有内容且相等；null或空串不与任何值相等
     */
    public static boolean equalsValue(String s1, String s2) {
        // equalsValue("", "") is false, and a null s2 makes equals return false.
        return has(s1) && s1.equals(s2);
    }

    /**
     * 列表大小，null返回0
     */
    public static int sizeof(List<?> list) {
        return list == null ? 0 : list.size();
    }

    /**
     * 是否为手机号码
     */
    public static boolean isPhoneNumber(String s) {
        // The pattern is anchored, so a "+86" prefix or a twelfth digit fails; exactly 11 digits
        // starting with 1 pass.
        return s != null && PHONE_NUMBER.matcher(s).matches();
    }
}
