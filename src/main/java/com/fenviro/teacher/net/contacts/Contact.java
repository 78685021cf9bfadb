/*
 * Serializable contact entry: type defaults to TYPE_NONE, the name fields to "", and sex and
 * msgCount to 0 when no constructor sets them.
 */
package com.fenviro.teacher.net.contacts;

import java.io.Serializable;

public class Contact implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	public int type = ContactType.TYPE_NONE;
	public String name = "";
	public String userId = "";
	public String userName = "";
	/**
	 * Any value other than 1 or 2, including the default 0, gets the default head in
	 * ContactUtils.getHeadBySex.
	 */
	public int sex;//1 男 2 女
	public long msgCount;

	public Contact() {
	}

	public Contact(String userId) {
		this.userId = userId;
	}

	public Contact(int type,String userId, String userName, String name) {
		this.type = type;
		this.userId = userId;
		this.userName = userName;
		this.name = name;
	}

	public Contact(int type,String userId, String userName, String name,int sex) {
		this.type = type;
		this.userId = userId;
		this.userName = userName;
		this.name = name;
		this.sex = sex;
	}
}
