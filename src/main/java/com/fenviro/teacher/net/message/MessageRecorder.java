package com.fenviro.teacher.net.message;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 消息记录实体
 */
@Table(name = MessageDB.TABLE_MESSAGE_RECORD)
public class MessageRecorder implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(isId = true, name = "id")
    public int id;
    // 消息标记 id
    @Column(name = "messageId")
    public String messageId = "";
    // 消息
    public Message message;
    // 消息发送时间
    @Column(name = "time")
    public String time = "";
    // 消息联系人的 id
    @Column(name = "clientId")
    public String clientId = "";
    // 是否我发出的消息
    @Column(name = "isSendOut")
    public boolean isSendOut;
    // 消息是否已读
    @Column(name = "isRead")
    public boolean isRead;

    public MessageRecorder() {
    }

    public MessageRecorder(int id, String messageId, String time, String clientId, boolean isSendOut, boolean isRead, Message message) {
        this.id = id;
        this.messageId = messageId;
        this.time = time;
        this.clientId = clientId;
        this.isSendOut = isSendOut;
        this.isRead = isRead;
        this.message = message;
    }

    public MessageRecorder(String messageId, Message message, String time, String clientId) {
        this.messageId = messageId;
        this.message = message;
        this.time = time;
        this.clientId = clientId;
    }
}
