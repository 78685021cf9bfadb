/*
 * Holds result codes a screen returns: 1 to log off, 2 to exit.
 */
package com.fenviro.teacher.consts;

public class ResultCode {
    /** 主窗口注销 */
    public static final int CODE_LOGOFF = 1;
    /** 退出程序 */
    public static final int CODE_EXIT = 2;
}
