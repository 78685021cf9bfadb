package com.fenviro.teacher.database;

import com.fenviro.teacher.app.MyApp;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

import java.util.List;

/**
 * 当前用户数据库
 */
public class DBUtils {

    /**
     * 当前登录用户的数据库
     */
    public static DbManager getDB() {
        return x.getDb(MyApp.config);
    }

    /**
     * 查询某表所有记录，出错时返回null
     */
    public static <T> List<T> queryAllEntity(Class<T> entityType) {
        List<T> list = null;
        try {
            list = getDB().findAll(entityType);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }
}
