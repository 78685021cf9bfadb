/*
 * Pairs the last message record of a session with a message count. Both fields are public and set
 * directly or through the constructor.
 */
package com.fenviro.teacher.net.contacts.sessions;

import com.fenviro.teacher.net.message.MessageRecorder;

public class SessionMessage {
    public MessageRecorder recorder;
    public long msgCount;

    public SessionMessage() {
    }

    public SessionMessage(MessageRecorder recorder, long msgCount) {
        this.recorder = recorder;
        this.msgCount = msgCount;
    }
}
