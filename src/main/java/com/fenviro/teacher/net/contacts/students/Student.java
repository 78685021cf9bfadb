/*
 * Roster record for one student, mapped to the tb_students table through xUtils and also holding
 * live connection, lock, battery and screen state that StudentRvwAdapter draws and StudentUtils
 * uses to place students in a seat grid.
 */
package com.fenviro.teacher.net.contacts.students;

import android.graphics.Bitmap;

import com.fenviro.teacher.net.contacts.Contact;

import java.net.Socket;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "tb_students")
public class Student extends Contact {

    @Column(name = "mac")
    public String   mac            = "";
    public String   ip             = "";
    /**
     * -1 means no assigned seat; StudentUtils.makeStudentList also resets a student to -1 when
     * another student has already taken the same seat.
     */
    public int      seat           = -1;
    public Socket   socket;
    public long     replyTime;
    public boolean  isLanOnline    = false;
    public boolean  isWanOnline    = false;
    public boolean  isSelected;
    public int      sex;
    public int      screenState    = 0;
    public int      lockState      = 0;
    public boolean  isLock;
    public boolean  isSyncPC;
    public String   syncIP;
    /**
     * Integer.MIN_VALUE marks an unknown level; the adapter hides the battery row for an offline
     * student whose value is at most 0.
     */
    public int      battery        = Integer.MIN_VALUE;
    public Bitmap   mScreenBitmap;
    public boolean  isNull;
    public int      errCount;
    public Student() {}

    public Student(int type, String userId, String userName, String name) {
        this.type = type;
        this.userId = userId;
        this.userName = userName;
        this.name = name;
    }

    public Student(String name, int seat) {
        this.name = name;
        this.seat = seat;
    }

    public Student(String name, String mac, String ip, Socket socket, long replyTime, boolean isLanOnline, String userId, String userName) {
        this.name = name;
        this.mac = mac;
        this.ip = ip;
        this.socket = socket;
        this.replyTime = replyTime;
        this.isLanOnline = isLanOnline;
        this.userId = userId;
        this.userName = userName;
    }

    public Student(boolean isNull) {
        this.isNull = isNull;
    }
}
