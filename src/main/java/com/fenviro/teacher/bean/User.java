package com.fenviro.teacher.bean;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 用户
 *
 */
@Table(name = "tb_users")
public class User implements Serializable {

	/**
	 * Changing this makes previously serialised User objects fail to deserialise.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Key column of tb_users. It stays null on objects built by the constructors below.
	 */
	@Column(name = "id", isId = true)
	public Integer id;
	@Column(name = "user_id")
	/**
	 * Id
	 */
	public String userId = "";
	@Column(name = "user_name")
	/**
	 * 名称
	 */
	public String userName = "";
	@Column(name = "password")
	/**
	 * 密码
	 */
	public String password = "";
	@Column(name = "name")
	/**
	 * 名字
	 */
	public String name = "";
	@Column(name = "school")
	/**
	 * 学校
	 */
	public String school = "";
	@Column(name = "subject")
	/**
	 * 科目
	 */
	public String subject = "";
	@Column(name = "lock_text")
	/**
	 * 锁定文本
	 */
	public String lockText = "";
	/**
	 * 令牌
	 */
	public String token = "";
	@Column(name = "lock_transparent")
	/**
	 * 锁定透明
	 */
	public boolean lockTransparent;

	/**
	 * 实例化一个用户
	 */
	public User() {
	}

	/**
	 * 实例化一个用户
	 *
	 * @param user
	 * @param pwd
	 */
	public User(String user, String pwd) {
		this.userName = user;
		this.password = pwd;
	}

	/**
	 * 实例化一个用户
	 *
	 * @param user
	 * @param pwd
	 * @param name
	 */
	public User(String user, String pwd, String name) {
		this.userName = user;
		this.password = pwd;
		this.name = name;
	}

	/**
	 * 实例化一个用户
	 *
	 * @param id
	 * @param name
	 * @param token
	 * @param school
	 * @param subject
	 * @param lockText
	 * @param lockTransparent
	 */
	public User(String id, String name, String token, String school, String subject, String lockText, boolean lockTransparent) {
		// Differs from the six-argument constructor only by also setting subject. userName and
		// password stay empty.
		this.userId = id;
		this.name = name;
		this.token = token;
		this.school = school;
		this.subject = subject;
		this.lockText = lockText;
		this.lockTransparent = lockTransparent;
    }

	/**
	 * 实例化一个用户
	 *
	 * @param id
	 * @param name
	 * @param token
	 * @param school
	 * @param lockText
	 * @param lockTransparent
	 */
	public User(String id, String name, String token, String school, String lockText, boolean lockTransparent) {
		this.userId = id;
		this.name = name;
		this.token = token;
		this.school = school;
		this.lockText = lockText;
		this.lockTransparent = lockTransparent;
	}

	/**
	 * 设置Id
	 *
	 * @param id
	 */
	public void setUserId(String id) {
		this.userId = id;
	}

	/**
	 * 设置名字
	 *
	 * @param fullName
	 */
	public void setName(String fullName) {
		this.name = fullName;
	}

	/**
	 * 设置令牌
	 *
	 * @param token
	 */
	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		// Four spaces separate the two parts, so userName u1 and name n1 give "u1    n1".
		return userName + "    " + name;
	}

}
