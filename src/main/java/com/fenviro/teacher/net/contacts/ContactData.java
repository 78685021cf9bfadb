/*
 * xUtils entity for tb_contactsdata holding one message draft per userId; id is the primary key
 * column.
 */
package com.fenviro.teacher.net.contacts;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "tb_contactsdata")
public class ContactData {

	@Column(name = "id", isId = true)
	public int id;
	@Column(name = "userId")
	public String userId;
	@Column(name = "msgDraft")
	public String msgDraft;
	

	public ContactData() {
	}
	
	public ContactData(String userId, String msgDraft) {
		this.userId = userId;
		this.msgDraft = msgDraft;
	}
	
	/**
	 * ContactDataDB.saveContactData replaces this id with the stored row's id whenever a row for
	 * userId already exists.
	 */
	public ContactData(int id, String userId, String msgDraft) {
		this.id = id;
		this.userId = userId;
		this.msgDraft = msgDraft;
	}

}
