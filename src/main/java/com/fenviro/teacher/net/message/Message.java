package com.fenviro.teacher.net.message;

import java.io.Serializable;

/**
 * 消息对象
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;
    // 消息类型
    public int type;
    // 消息内容
    public String content = "";
    // 消息标题
    public String title = "";
    // 其它属性
    public String attr = "";
    // 其它整型属性
    public Integer paramInt = null;

    public Message() {
    }

    public Message(int type, String content, String title) {
        this.type = type;
        this.content = content;
        this.title = title;
    }

    public Message(int type, String content, String title, String attr) {
        this.type = type;
        this.content = content;
        this.title = title;
        this.attr = attr;
    }

    public Message(int type, String content, String title, String attr, Integer paramInt) {
        this.type = type;
        this.content = content;
        this.title = title;
        this.attr = attr;
        this.paramInt = paramInt;
    }
}
