package com.fenviro.teacher.net.message;

/**
 * 消息常量
 */
public class MessageConst {

    // 默认文本字号
    public static final int DEFAULT_TEXT_SIZE = 14;
    // 最大发送文字数量
    public static final int MAX_TEXT_LENGTH = 4096;
    // 最大发送文件数据量
    public static final int MAX_FILE_SIZE = 64 * 1024 * 1024;
    // 图片显示宽度
    public static final int IMAGE_WIDTH_DIP = 200;
    // 图片显示高度
    public static final int IMAGE_HEIGHT_DIP = 200;
    // 普通消息铃声
    public static final int SOUND_MESSAGE = 0;
    // 系统消息铃声
    public static final int SOUND_SYSTEM = -1;
    // 消息音频不播放
    public static final int SPEAK_NO_PLAY = -1;
    // 会话消息一次性拉取的获取数量
    public static final long PAGE_MSG_COUNT = 20;
    // 本地路径开头字符串标记
    public static final String LOCAL_FILE = "local://";
    // 用户id分割标记符
    public static final String USER_ID_SPLIT = ",";

    public static final String CONTENT = "content";
    public static final String TYPE = "type";
    public static final String STYLE = "style";
    public static final String PARAM = "param";
    public static final String PARAM_1 = "param1";
    public static final String TITLE = "title";
    public static final String SEND_TIME = "sendTime";
    public static final String FROM_ID = "fromId";
    public static final String MESSAGE_ID = "messageId";
    public static final String TO_ID = "toId";
    public static final String FILE_PATH = "filePath";
    public static final String FILE_ID = "fileId";
    public static final String FILE_SIZE = "fileSize";
    public static final String FILE_NAME = "file_name";

    public static final int TYPE_BIND = -1;
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_FILE = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int TYPE_URL = 4;
}
