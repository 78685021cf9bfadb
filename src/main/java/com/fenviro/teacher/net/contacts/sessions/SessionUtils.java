/*
 * Creates a stored session for a user id only if none exists yet. The session is named after the
 * matching contact, or given the label 用户 when no contact is found. The result returned by
 * SessionDB.newSession is ignored.
 */
package com.fenviro.teacher.net.contacts.sessions;

import com.fenviro.teacher.net.contacts.Contact;
import com.fenviro.teacher.net.contacts.ContactUtils;

public class SessionUtils {
    /**
     * Calling this again for the same user id does nothing, because the lookup finds the stored
     * row.
     */
    public static void newSession(String userId) {
        // 检测是否已经有这个会话，没有则创建
        Session newSession = SessionDB.findSessionByUserId(userId);

        // 如果没有找到
        if (newSession == null) {

            String sessionName = "用户";

            // 通过id找到对应用户信息
            Contact contact = ContactUtils.findContactByUserId(userId);

            // 找到用户信息则使用其名字，否则暂设为用户
            if (contact != null) {
                sessionName = contact.name;
            }

            newSession = new Session(userId, sessionName);
            SessionDB.newSession(newSession);
        }
    }
}
