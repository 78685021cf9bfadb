package com.fenviro.teacher.net.message;

/**
 * 消息字体颜色
 */
public class MessageColor {

    // 我的名字颜色
    public static final int COLOR_ME_NAME = 0xff408000;
    // 对方名字颜色
    public static final int COLOR_CLIENT_NAME = 0xff0000FF;
    // 文件下载内容
    public static final int COLOR_FILE_DOWNLOAD = 0xff0000FF;
    // 文件未下载内容
    public static final int COLOR_FILE_UN_DOWNLOAD = 0xff808080;
}
