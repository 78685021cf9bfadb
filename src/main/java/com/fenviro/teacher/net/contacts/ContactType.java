/*
 * Constants for contact kinds, plus a type and display-name pair used to list them.
 */
package com.fenviro.teacher.net.contacts;

public class ContactType {

	/**
	 * Returned by ContactUtils when a user id has no known prefix.
	 */
	public static final int TYPE_NONE = -1;
	/**
	 * 教师
	 */
	public static final int TYPE_TEACHER = 0;
	/**
	 * 学生
	 */
	public static final int TYPE_STUDENT = 1;
	/**
	 * 家长
	 */
	public static final int TYPE_PARENT = 2;
	/**
	 * 系统
	 */
	public static final int TYPE_SYSTEM = -16777216;
	/**
	 * Starts with "X", so ContactUtils.getContactTypeByUserId maps it to TYPE_SYSTEM.
	 */
	public static final String SYSTEM_ID = "X-10000";

	public String name = "";
	public int type;

	public ContactType(int type, String name) {
		this.type = type;
		this.name = name;
	}
}
