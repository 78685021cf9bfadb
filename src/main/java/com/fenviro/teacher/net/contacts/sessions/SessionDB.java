/*
 * Static create, read, update and delete operations on stored Session rows. Every method except
 * getAllSessions opens the xUtils DbManager from MyApp.config and catches DbException by printing
 * its stack trace. Callers therefore see failures only as null, false, or a call that silently has
 * no effect.
 */
package com.fenviro.teacher.net.contacts.sessions;

import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.database.DBUtils;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class SessionDB {

    /**
     * 获取所有会话信息
     */
    public static List<Session> getAllSessions() {
        return DBUtils.queryAllEntity(Session.class);
    }

    /**
     * 根据ID找到对应会话信息
     */
    public static Session findSessionByUserId(String userId) {
        DbManager db = x.getDb(MyApp.config);
        Session mSession = null;

        try {
            // Only the first match is returned if several rows share a userId. The result is null
            // when nothing matches or the query fails.
            mSession = db.selector(Session.class).where("userId", "=", userId).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }

        return mSession;
    }

    /**
     * 创建一个新会话
     */
    public static boolean newSession(Session mSession) {
        DbManager db = x.getDb(MyApp.config);
        boolean result = false;

        try {
            // saveBindingId writes the generated key back into mSession.id. The result stays false
            // if an exception is thrown.
            result = db.saveBindingId(mSession);
        } catch (DbException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 更新一个会话
     */
    public static void updateSession(Session mSession) {
        DbManager db = x.getDb(MyApp.config);

        try {
            // Only the userId and name columns are written, to the row identified by mSession.id.
            db.update(mSession, "userId", "name");
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除一个会话
     */
    public static void deleteSession(Session mSession) {
        DbManager db = x.getDb(MyApp.config);

        try {
            db.delete(mSession);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除所有会话
     */
    public static void deleteAllSession() {
        DbManager db = x.getDb(MyApp.config);

        try {
            // This removes every row of the session table.
            db.delete(Session.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
