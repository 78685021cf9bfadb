/*
 * Holds string keys and integer codes shared by other classes; nothing here computes anything, so
 * only equal values matter.
 */
package com.fenviro.teacher.consts;

public class Const {
    public static final String VIEW_MESSAGE = "view_message";
    public static final String TYPE = "type";
    public static final String CODE = "code";
    public static final String DATA = "data";
    public static final String RESULT = "result";
    public static final String EXIT = "exit";
    public static final String LOGOFF = "logoff";
    /**
     * The refresh codes run 10 to 13, and the client and host codes below use 20 to 22, so the two
     * groups never collide.
     */
    public static final int REFRESH_ALL = 10;
    public static final int REFRESH_CHANGE = 11;
    public static final int REFRESH_ADD = 12;
    public static final int REFRESH_DELETE = 13;
    /**
     * Both invalid markers are -1, so a check against one also matches the other.
     */
    public static final int INVALID_POSITION = -1;
    public static final int INVALID_VALUE = -1;
    public static final String NAME = "name";
    public static final int CLIENT_INFO_UPDATE_COMPLETED = 20;
    public static final String IP = "ip";
    public static final String SCREEN = "screen";
    public static final String IS_ALL = "isAll";
    public static final int HOST_STATE_ONLINE = 21;
    public static final int HOST_STATE_LEAVE = 22;
    public static final String TOKEN = "token";
    public static final String USER_NAME = "userName";
    /**
     * Screen states run 0 to 3, below every other int code in this class.
     */
    public static final int SCREEN_STATE_WAIT = 0;
    public static final int SCREEN_STATE_ENABLED = 1;
    public static final int SCREEN_STATE_DISABLED = 2;
    public static final int SCREEN_STATE_FAILURE = 3;
}
