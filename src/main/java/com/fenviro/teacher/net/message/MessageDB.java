package com.fenviro.teacher.net.message;

import android.database.Cursor;

import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.net.contacts.sessions.SessionMessage;
import com.fenviro.teacher.net.contacts.students.Student;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.TxUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 消息数据库操作
 */
public class MessageDB {

    private static final String TAG = "MessageDB";
    // 消息表名
    public static final String TABLE_MESSAGE_RECORD = "tb_message_records";

    /**
     * 保存新消息记录
     *
     * @param record 消息
     * @return 保存是否成功
     */
    public static boolean newMessageRecord(MessageRecorder record) {

        boolean result = false;
        DbManager db = x.getDb(MyApp.config);
        try {
            MessageRecorder findRecord = db.selector(MessageRecorder.class).where("messageId", "=", record.messageId).findFirst();
            if (findRecord == null) {
                if (db.saveBindingId(record) && newMessage(record.id, record.message)) {
                    result = true;
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static boolean newMessage(int id, Message message) {
        boolean result = false;
        DbManager db = x.getDb(MyApp.config);
        try {
            int count = db.executeUpdateDelete("update " + TABLE_MESSAGE_RECORD + " set type=" + message.type
                    + ",content='" + escape(message.content) + "',title='" + escape(message.title) + "',attr='" + escape(message.attr) + "',paramInt=" +
                    message.paramInt + " where id=" + id);
            if (count > 0) {
                result = true;
            }
        } catch (DbException e) {
            e.printStackTrace();
            Dbg.error(TAG, e);
        }
        return result;
    }

    // 转义 SQL 字符串字面量中的单引号
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 获取全部未读消息数量
     *
     * @return 未读消息数量
     */
    public static long getAllNewMessageCount() {

        return getMessageCount("isRead=0 and isSendOut=0");
    }

    /**
     * 获取特定联系人的未读消息数量
     *
     * @param fromId 联系人 id
     * @return 未读消息数量
     */
    public static long getNewMessageCount(String fromId) {

        return getMessageCount("(','||clientId||',' like '%," + escape(fromId) + ",%' or clientId in (" + MessageUtils.makeSQLUserId(fromId) + "))" + " and isRead=0 and isSendOut=0");
    }

    /**
     * 获取特定联系人的历史消息数量
     *
     * @param fromId 联系人 id
     */
    public static long getHistoryMessageCount(String fromId) {

        return getMessageCount("(','||clientId||',' like '%," + escape(fromId) + ",%' or clientId in (" + MessageUtils.makeSQLUserId(fromId) + "))" + " and isRead=1");
    }

    /**
     * 获取特定联系人的未读消息
     *
     * @param clientId 联系人 clientId
     * @return 未读消息
     */
    public static List<MessageRecorder> getNewMessages(String clientId) {

        return getMessages("where " + "(','||clientId||',' like '%," + escape(clientId) + ",%' or clientId in (" + MessageUtils.makeSQLUserId(clientId) + "))" + " and isRead=0 and isSendOut=0");
    }

    /**
     * 设置消息已读状态
     *
     * @param records 欲置为已读的消息集合
     */
    public static void setMessageIsRead(List<MessageRecorder> records) {

        if (records != null) {
            DbManager db = x.getDb(MyApp.config);
            for (MessageRecorder record : records) {
                try {
                    db.update(MessageRecorder.class, WhereBuilder.b("id", "=", record.id)
                            , new KeyValue("isRead", true));
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 修改已发送消息的内容
     *
     * @param recorder 待修改的消息对象
     * @param content  消息新的内容
     */
    public static void setMessageContent(MessageRecorder recorder, String content) {

        if (recorder != null) {
            DbManager db = x.getDb(MyApp.config);
            try {
                db.update(MessageRecorder.class, WhereBuilder.b("id", "=", recorder.id)
                        , new KeyValue("content", content));
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    public static long getContactMessageCount(String clientId) {

        return getMessageCount("','||clientId||',' like '%," + escape(clientId) + ",%' or clientId in (" + MessageUtils.makeSQLUserId(clientId) + ")");
    }

    /**
     * 获取与某个联系人的会话消息数量
     *
     * @param clientId 联系人 clientId
     */
    public static long getContactSessionMessageCount(String clientId) {

        return getMessageCount("clientId='" + escape(clientId) + "'");
    }

    /**
     * 获取与某个联系人的会话历史记录
     *
     * @param clientId 联系人 clientId
     * @param msgCount 此次拉取的本地历史的总数
     * @param page     0 为第一次拉取，1 为第二次拉取，以此类推
     * @return 点对点此次拉取的消息集合
     */
    public static List<MessageRecorder> getHistoryMessages(String clientId, long msgCount, int page) {

        long m = msgCount - (page + 1) * MessageConst.PAGE_MSG_COUNT;
        long n = MessageConst.PAGE_MSG_COUNT;
        if (m < 0) {
            m = 0;
            n = msgCount % MessageConst.PAGE_MSG_COUNT;
        }
        Dbg.print("fromId=" + clientId, "m=" + m, "n=" + n);
        return getMessages("where ','||clientId||',' like '%," + escape(clientId) + ",%' or clientId in (" + MessageUtils.makeSQLUserId(clientId) + ")" + " limit " + m + "," + n);
    }

    /**
     * @param fromId 联系人 id
     * @return 点对点消息的最后一条数据，同时获取此会话的未读消息数
     */
    public static SessionMessage getContactLastMessage(String fromId) {

        SessionMessage sm = new SessionMessage();
        long count = getContactSessionMessageCount(fromId);
        sm.msgCount = getNewMessageCount(fromId);
        if (count > 0) {
            List<MessageRecorder> list = getMessages("where clientId='" + escape(fromId) + "' limit " + (count - 1) + ",1");
            if (list != null && list.size() > 0) {
                sm.recorder = list.get(0);
            }
        }
        return sm;
    }

    private static long getMessageCount(String where) {

        DbManager db = x.getDb(MyApp.config);
        long count = 0;
        try {
            Cursor cursor = db.execQuery("select count(*) from " + TABLE_MESSAGE_RECORD + " where " + where);
            if (cursor != null) {
                cursor.moveToFirst();
                count = cursor.getLong(0);
                cursor.close();
            }
            return count;
        } catch (DbException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            Dbg.error(TAG, e);
        }
        return 0;
    }

    private static List<MessageRecorder> getMessages(String param) {

        DbManager db = x.getDb(MyApp.config);
        List<MessageRecorder> records = new ArrayList<>();
        try {
            Cursor cursor = db.execQuery("select * from " + TABLE_MESSAGE_RECORD + (TxUtils.hasValue(param) ? " " + param : ""));
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    records.add(getMessageByCursor(cursor));
                }
                cursor.close();
            }
        } catch (DbException e) {
            e.printStackTrace();
            Dbg.error(TAG, e);
        } catch (Throwable e) {
            Dbg.error(TAG, e);
        }
        return records;
    }

    // 从指针中获取消息
    private static MessageRecorder getMessageByCursor(Cursor cursor) {

        int id = cursor.getInt(cursor.getColumnIndex("id"));
        String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
        String time = cursor.getString(cursor.getColumnIndex("time"));
        String clientId = cursor.getString(cursor.getColumnIndex("clientId"));
        boolean isSendOut = cursor.getInt(cursor.getColumnIndex("isSendOut")) > 0;
        boolean isRead = cursor.getInt(cursor.getColumnIndex("isRead")) > 0;
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String attr = cursor.getString(cursor.getColumnIndex("attr"));
        if (content == null) content = "";
        if (title == null) title = "";
        if (attr == null) attr = "";
        Integer paramInt = null;
        if (!cursor.isNull(cursor.getColumnIndex("paramInt"))) {
            paramInt = cursor.getInt(cursor.getColumnIndex("paramInt"));
        }
        Message message = new Message(type, content, title, attr, paramInt);
        return new MessageRecorder(id, messageId, time, clientId, isSendOut, isRead, message);
    }

    // 根据用户 id 获取用户的名字
    public static String getUserNameByUserId(String userId) {
        DbManager db = x.getDb(MyApp.config);
        try {
            Student rawStudent = db.selector(Student.class).where("userId", "=", userId).findFirst();
            if (rawStudent != null) {
                return rawStudent.userName;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return "";
    }
}
