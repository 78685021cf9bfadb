package com.fenviro.teacher.net.attributes;

/**
 * 文件消息的属性（文件、图片、语音）
 */
public class FileAttr {

    public long fileSize;
    public String filePath;
    /**
     * 语音消息为时长（秒），null 时不写入消息属性
     */
    public String param1;

    public FileAttr() {
    }

    public FileAttr(long fileSize, String filePath) {
        this.fileSize = fileSize;
        this.filePath = filePath;
    }

    public FileAttr(long fileSize, String filePath, Object param1) {
        this.fileSize = fileSize;
        this.filePath = filePath;
        this.param1 = param1 != null ? String.valueOf(param1) : null;
    }
}
