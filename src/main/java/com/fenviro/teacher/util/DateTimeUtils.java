/*
 * Converts between Date and the server's text form and a few shorter display patterns. Each call
 * builds its own SimpleDateFormat in the default locale, so no formatter is shared. Parse failures
 * and null dates become null and "" instead of exceptions, and the same-day checks build on
 * parseDate.
 */
package com.fenviro.teacher.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具，服务器时间格式为 yyyy-MM-dd HH:mm:ss
 */
public class DateTimeUtils {

    private static final String PATTERN_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String PATTERN_DATE = "yyyy-MM-dd";
    private static final String PATTERN_TIME = "HH:mm:ss";
    private static final String PATTERN_HOUR_MINUTE = "HH:mm";
    private static final String PATTERN_TIMESTAMP = "yyyyMMddHHmmssSSS";

    /**
     * 解析服务器时间，失败时返回null
     */
    public static Date parseDate(String time) {
        Date date = null;
        if (time != null && time.length() > 0) {
            try {
                // parse needs every field of the pattern from the start of the text: a text
                // holding only the date part fails and gives null, while characters after the
                // seconds are ignored.
                date = new SimpleDateFormat(PATTERN_DATE_TIME, Locale.getDefault()).parse(time);
            } catch (ParseException e) {
            }
        }
        return date;
    }

    /**
     * 是否同一天
     */
    public static boolean isSameDate(Date d1, Date d2) {
        if (d1 == null || d2 == null) {
            return false;
        }
        // Calendar.getInstance uses the default time zone, so whether two instants fall on the
        // same day depends on the device's zone.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        // Year and day-of-year together; day-of-year alone would match the same day in different
        // years.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 两个时间文字是否同一天；都无法解析也算同一天
     */
    public static boolean isSameDateText(String t1, String t2) {
        Date d1 = parseDate(t1);
        Date d2 = parseDate(t2);
        if (d1 == null || d2 == null) {
            // Both unparseable gives true (null == null); exactly one unparseable gives false.
            return d1 == d2;
        }
        return isSameDate(d1, d2);
    }

    /**
     * HH:mm:ss，null时返回""
     */
    public static String formatTime(Date date) {
        return format(date, PATTERN_TIME);
    }

    /**
     * yyyy-MM-dd HH:mm:ss，null时返回""
     */
    public static String formatDateTime(Date date) {
        return format(date, PATTERN_DATE_TIME);
    }

    /**
     * HH:mm，null时返回""
     */
    public static String formatHourMintue(Date date) {
        return format(date, PATTERN_HOUR_MINUTE);
    }

    /**
     * yyyy-MM-dd，null时返回""
     */
    public static String formatDate(Date date) {
        return format(date, PATTERN_DATE);
    }

    /**
     * 当前时间戳，如 20240102030405678
     */
    public static String makeTimestamp() {
        // 17 digits: 4 for the year, 2 each for month, day, hour, minute and second, and 3 for
        // milliseconds.
        return format(new Date(), PATTERN_TIMESTAMP);
    }

    private static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
