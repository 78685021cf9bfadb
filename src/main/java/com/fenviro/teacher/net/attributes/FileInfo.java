package com.fenviro.teacher.net.attributes;

import com.fenviro.teacher.net.message.MessageRecorder;

import java.io.File;

/**
 * 上传或下载中的文件信息
 */
public class FileInfo {

    /**
     * 消息类型：1 文件，2 图片，3 语音
     */
    public int type;
    public File file;
    public int fileLen;
    public String fileId;
    public MessageRecorder recorder;
    public Object obj;

    public FileInfo(int type, File file, int fileLen) {
        this(type, file, fileLen, null);
    }

    public FileInfo(int type, File file, int fileLen, Object obj) {
        this.type = type;
        this.file = file;
        this.fileLen = fileLen;
        this.obj = obj;
    }

    public FileInfo(String fileId, File file, int fileLen, MessageRecorder recorder) {
        this(fileId, file, fileLen, recorder, null);
    }

    public FileInfo(String fileId, File file, int fileLen, MessageRecorder recorder, Object obj) {
        this.fileId = fileId;
        this.file = file;
        this.fileLen = fileLen;
        this.recorder = recorder;
        this.obj = obj;
    }
}
