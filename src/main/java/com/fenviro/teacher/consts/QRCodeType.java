/*
 * Holds the prefixes used to classify scanned QR text, and one check for web addresses.
 */
package com.fenviro.teacher.consts;

/**
 * 二维码类型
 */

public class QRCodeType {
    /**
     * Prefix for the app's own QR payloads, for example "fenviro@user_id:".
     */
    private static final String MAIN_KEY_NAME = "fenviro@";

    /**
     * All three app prefixes share the fenviro@ marker, so each is matched with startsWith against
     * the full prefix.
     */
    public static final String TYPE_STUDENT_INFO = MAIN_KEY_NAME + "student_info:";
    public static final String TYPE_TEACHER_LOGIN = MAIN_KEY_NAME + "t_login_code:";
    public static final String TYPE_USER_ID = MAIN_KEY_NAME + "user_id:";
    public static final String TYPE_HTTP = "http://";
    public static final String TYPE_HTTPS = "https://";

    /** 判断是否是网址 */
    public static boolean isUrl(String info) {
        // A null payload returns false instead of throwing from startsWith.
        if (info == null) {
            return false;
        }
        return info.startsWith(TYPE_HTTP) || info.startsWith(TYPE_HTTPS);
    }
}
