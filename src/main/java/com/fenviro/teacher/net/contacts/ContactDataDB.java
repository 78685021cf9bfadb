/*
 * Keeps one message-draft row per userId in tb_contactsdata. saveContactData and
 * clearContactMsgDraft both call findContactData first: the save inserts a new row or updates the
 * one found, and the clear runs its SQL only when a row exists. DbException is caught and printed,
 * so callers get no failure signal.
 */
package com.fenviro.teacher.net.contacts;

import com.fenviro.teacher.database.DBUtils;
import com.fenviro.teacher.util.Dbg;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.SqlInfo;
import org.xutils.ex.DbException;

public class ContactDataDB {

	public static final String TABLE_CONTACT_DATA = "tb_contactsdata";

	/**
	 * Returns the first row for userId, or null when there is none or the query throws.
	 */
	public static ContactData findContactData(String userId) {
		DbManager dm = DBUtils.getDB();
		ContactData contactData = null;
		try {
			contactData = dm.selector(ContactData.class).where("userId", "=", userId).findFirst();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return contactData;
	}

	public static void saveContactData(ContactData contactData) {
		DbManager dm = DBUtils.getDB();
		try {
			ContactData findContactData = findContactData(contactData.userId);
			if (findContactData == null) {
				dm.saveBindingId(contactData);
			} else {
				// Copying the stored id makes update hit the existing row rather than whatever id
				// the caller set.
				contactData.id = findContactData.id;
				dm.update(contactData);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public static void clearContactMsgDraft(String userId) {
		try {
			ContactData contactData = findContactData(userId);
			if (contactData != null) {
				// userId is bound as a parameter, not concatenated into the SQL
				String sql = "update "+TABLE_CONTACT_DATA+" set msgDraft='' where userId=?";
				SqlInfo sqlInfo = new SqlInfo(sql);
				sqlInfo.addBindArg(new KeyValue("userId", userId));
				DBUtils.getDB().execNonQuery(sqlInfo);
			}
		} catch (DbException e) {
			Dbg.error("clearContactMsgDraft", e);
			e.printStackTrace();
		}
	}
}
