/*
 * Serializable record of a userId and IP, with an optional msg and an isSyncPC flag that starts
 * false.
 */
package com.fenviro.teacher.net.beans;

import java.io.Serializable;

public class Host implements Serializable {
	/**
	 * Changing this value makes Host objects serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 2L;

	public String userId;
	public String ip;
	public String msg;

	public boolean isSyncPC;

	public Host() {
	}

	public Host(String userId, String ip) {
		this.userId = userId;
		this.ip = ip;
	}

	public Host(String userId, String ip, String msg) {
		this.userId = userId;
		this.ip = ip;
		this.msg = msg;
	}
}
