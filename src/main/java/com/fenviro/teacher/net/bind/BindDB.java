/*
 * Stores userId/bindId pairs in tb_binds without duplicates: newBindContact inserts only after
 * findBind finds no row matching both values. A DbException is logged, not thrown.
 */
package com.fenviro.teacher.net.bind;

import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.util.Dbg;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class BindDB {

	private static final String TAG = BindDB.class.getSimpleName();

	/**
	 * Returns true when the pair already exists, otherwise the result of saveBindingId; a
	 * DbException caught here gives false.
	 */
	public static boolean newBindContact(Bind bind) {
		boolean ret = true;
		DbManager dm = x.getDb(MyApp.config);
		try {
			// findBind returns null on its own failures too, which leads on to an insert attempt.
			Bind findBind = findBind(bind);
			if (findBind == null) {
				ret = dm.saveBindingId(bind);
			}
		} catch (DbException e) {
			e.printStackTrace();
			Dbg.error(TAG,e);
			ret = false;
		}
		return ret;
	}

	public static Bind findBind(Bind bind) {
		DbManager dm = x.getDb(MyApp.config);
		Bind ret = null;
		try {
			ret = dm.selector(Bind.class).where(WhereBuilder.b("userId", "=", bind.userId).and(WhereBuilder.b("bindId", "=", bind.bindId))).findFirst();
		} catch (DbException e) {
			e.printStackTrace();
			Dbg.error(TAG,e);
		}
		return ret;
	}
}
