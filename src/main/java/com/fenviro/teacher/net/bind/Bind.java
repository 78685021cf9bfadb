/*
 * xUtils table entity for tb_binds, pairing a userId with a bindId; id is the primary key column
 * and both strings start as "".
 */
package com.fenviro.teacher.net.bind;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "tb_binds")
public class Bind {

	@Column(name = "id", isId = true)
	public int id;
	@Column(name = "userId")
	public String userId = "";
	@Column(name = "bindId")
	public String bindId = "";

	public Bind() {
	}

	public Bind(String userId, String bindId) {
		this.userId = userId;
		this.bindId = bindId;
	}
}
