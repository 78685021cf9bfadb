/*
 * Holds integer request codes used when starting activities or asking for permissions, so each
 * returned result can be matched to its request.
 */
package com.fenviro.teacher.consts;

/**
 * Activity请求码
 */

public class RequestCode {
    // 悬浮权限
    public static final int PM_DRAW_OVERLAYS = 1;
    // 写权限
    public static final int PM_WRITE_SETTINGS = 2;
    // 调用相机权限
    public static final int REQUEST_CODE_CALL_CAMERA = 3;
    /**
     * Codes 256 to 264 run in sequence and stay clear of the permission codes 1 to 3 above.
     */
    public static final int REQUEST_CODE_SETTINGS = 256;
    public static final int REQUEST_CODE_ADD_CLASS = 257;
    public static final int REQUEST_CODE_GET_MEDIA_PROJECTION = 258;
    /**
     * Codes 259 to 262 all concern choosing a PC host; separate numbers let the caller tell which
     * purpose a returned result was for.
     */
    public static final int REQUEST_CODE_SELECT_PC_HOST = 259;
    public static final int REQUEST_CODE_SELECT_PC_HOST_FOR_STUDENT= 260;
    public static final int REQUEST_CODE_SELECT_PC_HOST_FOR_MOUSE= 261;
    // 选择PC主机进行拍照屏幕
    public static final int REQUEST_CODE_SELECT_PC_HOST_FOR_SCREEN= 262;
    // 扫描二维码
    public static final int REQUEST_CODE_SCAN_QRCODE= 263;
    // 修改学生信息
    public static final int REQUEST_CODE_CHANGE_STUDENT_INFO= 264;
    // 更换所在学校
    public static final int REQUEST_CODE_CHANGE_SCHOOL= 1;
    /** 文件选择 */
    public static final int REQUEST_CODE_FILE_PICKER = 1;
    /** 图片接收 */
    public static final int REQUEST_CODE_IMAGE_PICKER = 2;
}
