package com.fenviro.teacher.consts;

/**
 * 消息类型
 */

public class MsgType {
    /** 文本 */
    public static final String TYPE_TEXT = "text:";
    /** 连接 */
    public static final String TYPE_CONNECT = "connect:";
    /** 注销 */
    public static final String TYPE_LOGOFF = "logoff:";
    /** 主机名 */
    public static final String TYPE_HOSTNAME = "hostname:";
    /** 用户ID */
    public static final String TYPE_USER_ID = "user_id:";
    /** 命令 */
    public static final String TYPE_COMMAND = "command:";
    /** 连接成功 */
    public static final String TYPE_CONNECT_OK = TYPE_COMMAND + "connect_ok";
    /** 解除锁定成功 */
    public static final String TYPE_UNLOCK_OK = TYPE_COMMAND + "unlock_ok";
    /** 锁定成功 */
    public static final String TYPE_LOCK_OK = TYPE_COMMAND + "lock_ok";
    /** 查询状态 */
    public static final String TYPE_QUERY_STATE = TYPE_COMMAND + "query_state";
    /** 解锁指令 */
    public static final String TYPE_UNLOCK = TYPE_COMMAND + "unlock";
    /** 使能状态 */
    public static final String STATE_ENABLED = TYPE_COMMAND + "enabled";
    /** 禁能状态 */
    public static final String STATE_DISABLED = TYPE_COMMAND + "disabled";
    /** 出错状态 */
    public static final String STATE_FAILURE = TYPE_COMMAND + "failure";
    /** 录屏指令 */
    public static final String TYPE_START_RECORD_SCREEN = TYPE_COMMAND + "record_screen";
    /** 结束录屏 */
    public static final String TYPE_STOP_RECORD_SCREEN = TYPE_COMMAND + "stop_record_screen";
    /** 开始截取屏幕 */
    public static final String TYPE_START_CAPTURE_SCREEN = TYPE_COMMAND + "capture_screen";
    /** 停止截取屏幕 */
    public static final String TYPE_STOP_CAPTURE_SCREEN = TYPE_COMMAND + "stop_capture_screen";
    /** 获取预览指令 */
    public static final String TYPE_GET_PREVIEW = TYPE_COMMAND + "get_preview";
    /** 下锁屏指令 */
    public static final String TYPE_LOCK = TYPE_COMMAND + "lock";
}
