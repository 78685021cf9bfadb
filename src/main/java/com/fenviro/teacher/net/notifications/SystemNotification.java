/*
 * Shows one phone notification for the newest incoming message from a known contact. The fixed id
 * means each new notification replaces the one before, and cancel removes it. start builds the
 * title, body and ticker from the message type and counts, and attaches an intent that opens that
 * contact's messages. lastUserId records whose message is on display.
 */
package com.fenviro.teacher.net.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fenviro.teacher.R;
import com.fenviro.teacher.activity.LoginActivity;
import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.net.attributes.FileAttr;
import com.fenviro.teacher.net.contacts.Contact;
import com.fenviro.teacher.net.contacts.ContactUtils;
import com.fenviro.teacher.net.message.Message;
import com.fenviro.teacher.net.message.MessageConst;
import com.fenviro.teacher.net.message.MessageDB;
import com.fenviro.teacher.net.message.MessageRecorder;
import com.fenviro.teacher.net.message.MessageUtils;
import com.fenviro.teacher.util.ConvertUtils;
import com.fenviro.teacher.util.Dbg;

/**
 * 系统通知
 *
 */
public class SystemNotification {

    private static final String TAG = "SystemNotification";

    /**
     * One id is shared by every notification, so at most one message notification is shown at a
     * time.
     */
    private static final int NOTIFY_ID = 32767; // 信息通知ID

    /**
     * Cleared at the start of every start call, and set again only when the message maps to a
     * known contact.
     */
    private static String lastUserId = "";

    /**
     * 发出手机系统通知
     */
    public static void start(long userCount, long msgCount, MessageRecorder mr) {
        try {
            lastUserId = "";
            if (mr != null) {
                Contact c = MessageUtils.getContactByMessage(mr);
                if (c != null) {
                    lastUserId = mr.clientId;
                    Message lm = mr.message;
                    
                    String title = c.name + "(" + c.userName + ")";
                    String content = "";
                    // The count for this one contact is shown as content info, while msgCount in
                    // the ticker is the total for all contacts.
                    long msgCountByUser = MessageDB.getNewMessageCount(mr.clientId);
                    if (lm.type == MessageConst.TYPE_TEXT) {
                        // The body is limited to 255 characters; a null text throws, and the catch
                        // below logs it, so no notification is shown.
                        if (lm.content.length() > 255) {
                            content = lm.content.substring(0, 255);
                        }
                        else {
                            content = lm.content;
                        }
                    }
                    else if (lm.type == MessageConst.TYPE_FILE) {
                        content = lm.title;
                    }
                    else if (lm.type == MessageConst.TYPE_IMAGE) {
                        content = lm.title;
                    }
                    else if (lm.type == MessageConst.TYPE_AUDIO) {
                        FileAttr attr = MessageUtils.parseFileAttr(lm.attr);
                        content = "语音 " + MessageUtils.makeSpeakLen(ConvertUtils.toLong(attr.param1));
                    }
                    else if (lm.type == MessageConst.TYPE_BIND) {
                        Contact bindC = MessageUtils.parseBindInfo(lm);
                        if (bindC != null) {
                            content = bindC.name + "(" + bindC.userName + ")添加您为联系人";
                        }
                    }
                    String ticker;
                    // The ticker's wording depends on the counts: userCount 3 and msgCount 7 give
                    // "3 个联系人发来 7 条消息 ..." with the last message, and one contact with one message
                    // gives just "title 发来消息: content".
                    if (userCount > 1) {
                        ticker = userCount + " 个联系人发来 " + msgCount + " 条消息  " + title + " 最后发来消息: " + content;
                    }
                    else {
                        if (msgCount > 1) {
                            ticker = title + " 发来 " + msgCount + " 条消息: " + content;
                        }
                        else {
                            ticker = title + " 发来消息: " + content;
                        }
                    }
                    // Tapping the notification opens the message screen for this contact, with
                    // LoginActivity passed as the target class.
                    Intent notifyIntent = ContactUtils.getContactMessageIntent(MyApp.getContext(), false,
                            ContactUtils.makeContactList(c), LoginActivity.class);
                    // PendingIntent简单来说就是Intent的封装，准确来说是Intent&行为的封装，安卓的消息提示用的就是PendingIntent
                    PendingIntent pIntent = PendingIntent.getActivity(MyApp.getContext(), 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    Notification noti = new NotificationCompat.Builder(MyApp.getContext())
                            .setSmallIcon(R.drawable.notification_icon_small)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setTicker(ticker)
                            .setContentInfo(msgCountByUser + " 条消息")
                            .setAutoCancel(true)
                            .setContentIntent(pIntent)
                            .build();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Assigned rather than OR-ed, so FLAG_AUTO_CANCEL replaces whatever flags
                        // the builder set.
                        noti.flags = Notification.FLAG_AUTO_CANCEL;
                    }
                    NotificationManager notificationManager = getNotificationManager();
                    if (notificationManager != null) {
                        notificationManager.notify(NOTIFY_ID, noti);
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure while building or posting is logged, and no notification appears.
            Dbg.error(TAG, e);
        }
    }

    /**
     * 取消消息通知
     */
    public static void cancel() {
        NotificationManager notificationManager = getNotificationManager();
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFY_ID);
        }
    }

    private static NotificationManager getNotificationManager() {
        // Returns null when the service cannot be obtained, and both callers then do nothing.
        NotificationManager res = null;
        try {
            res = (NotificationManager) MyApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        } catch (Throwable e) {
        }
        return res;
    }

    public static String getLastUserId() {
        return lastUserId;
    }
}
