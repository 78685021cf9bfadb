/*
 * Maps one row of the xUtils table tb_sessions: a primary-key id plus the user id and name of a
 * chat partner. The two-argument constructor leaves id at 0 for rows that have not been saved yet.
 */
package com.fenviro.teacher.net.contacts.sessions;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "tb_sessions")
public class Session {

    @Column(isId = true, name = "id")
    public int id;

    @Column(name = "userId")
    public String userId = "";

    @Column(name = "name")
    public String name = "";

    public Session() {

    }

    public Session(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public Session( int id, String userId, String name) {
        this.id = id;
        this.userId = userId;
        this.name = name;
    }
}
