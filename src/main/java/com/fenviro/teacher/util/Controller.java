/*
 * Sends lock, text and screen recording or capture commands from the teacher side to student
 * devices, and asks the server to record the class lock state. Student-bound messages travel over
 * each Student's already-open socket through sendMsg, which writes on a new thread per message.
 * The send overloads instead open a fresh connection for every message. The roster comes from
 * StudentDB.mStudentList, whose isNull entries are skipped, and the lock flag is read from
 * Config.isLockScr.
 */
package com.fenviro.teacher.util;

import android.content.Context;

import com.fenviro.teacher.config.Config;
import com.fenviro.teacher.net.contacts.classes.ClassUtils;
import com.fenviro.teacher.net.contacts.students.Student;
import com.fenviro.teacher.net.contacts.students.StudentDB;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.lan.LANService;
import com.fenviro.teacher.net.message.MessageUtils;
import com.fenviro.teacher.ui.QuickWindow;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import okhttp3.Call;
import okhttp3.Response;

public class Controller {

    private static String resultMessage = null;

    /**
     * 锁定班级
     */
    public static void lockClass(final Context context) {
        // The floating window's lock icon is refreshed only when that window feature is enabled
        // and the window is open, and this happens before the server call, so the icon changes
        // even if the request later fails.
        if (Config.isShowLockWindow) {
            if (QuickWindow.isOpen()) {
                QuickWindow.updateLockIcon();
            }
        }

        //更新班级锁定状态
        new UserManager().lockScreen(ClassUtils.getCurrentClassId(), Config.isLockScr, new Callback() {
            @Override
            public void onResponse(String url, Call call, Response response,
                                   Object data) {
                JsonParse.parseResult(response);
                if (response.isSuccessful()) {
                    MessageUtils.sendBroadcast(context, "action_lock_screen");
                }
            }

            @Override
            public void onFailure(String url, Call call, IOException e) {

            }
        });
    }


    /**
     * Returns true as soon as the student has a socket. The write runs later on a background
     * thread, so true means the message was scheduled, not delivered.
     */
    public static boolean sendTextMsg(Student student, String msg) {
        boolean ok = false;
        Socket mSocket = student.socket;

        if (mSocket != null) {
            sendMsg(mSocket, "text:" + msg);
            ok = true;
        }

        return ok;
    }

    public static void sendLock(Student student, boolean lock) {
        Socket mSocket = student.socket;
        if (mSocket != null) {
            sendLockScreen(mSocket, lock);
        }
    }


    public static void sendLockScreen(Socket mSocket, boolean lock) {
        String command = lock ? "command:lock" : "command:unlock";
        sendMsg(mSocket, command);
    }

    public static void lockAll() {
        // The current lock flag is persisted under the key isLockScr before it is pushed to every
        // student.
        Config.putBoolean("isLockScr", Config.isLockScr);
        sendLockScreenAll(Config.isLockScr);
    }

    /**
     * Unlike sendLock, each socket must also pass NetUtils.isConnectOk before the command is
     * queued. Students without a socket are skipped without notice.
     */
    public static void sendLockScreenAll(boolean lock) {
        Socket mSocket;
        for (Student student : StudentDB.mStudentList) {
            if (!student.isNull) {
                mSocket = student.socket;
                if (mSocket != null) {
                    if (NetUtils.isConnectOk(mSocket)) {
                        sendLockScreen(mSocket, lock);
                    }
                }
            }
        }
    }

    public static void sendRecordScreen(boolean isBegin, Student student) {
        if (student.socket != null) {
            sendMsg(student.socket, isBegin ? "command:record_screen" : "command:stop_record_screen");
        }
    }

    public static void sendCaptureScreen(boolean isBegin, Student student) {
        if (student.socket != null) {
            sendMsg(student.socket, isBegin ? "command:capture_screen" : "command:stop_capture_screen");
        }
    }


    /**
     * Returns the first non-placeholder student whose ip matches under TxUtils.equalsValue, or
     * null when none does.
     */
    public static Student getHostByIp(String ip) {
        Student host = null;

        for (Student student : StudentDB.mStudentList) {
            if (!student.isNull) {
                if (TxUtils.equalsValue(student.ip, ip)) {
                    host = student;
                    break;
                }
            }
        }

        return host;
    }

    /**
     * Each call starts its own thread, and locking on the socket keeps two concurrent messages to
     * the same student from interleaving their bytes. No delimiter is added here, whereas send
     * appends a newline. Write errors are only printed.
     */
    public static void sendMsg(final Socket mSocket, final String msg) {
        if (mSocket != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (mSocket) {
                            OutputStream out = mSocket.getOutputStream();
                            if (out != null) {
                                out.write(msg.getBytes());
                                out.flush();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    /**
     * 在新线程中向子机发送消息
     * @param ip	子机ip
     * @param msg	需向子机发送的消息
     */
    public static void send(String ip, String msg) {
        send(ip, LANService.getStudentSendTcpPort(), msg);
    }

    /**
     * Opens a new connection to ip:port for every message and writes the message followed by a
     * newline. The socket is closed in finally whether or not the write succeeded, and a null ip
     * sends nothing.
     */
    public static void send(final String ip, final int port, final String msg) {

        if (ip != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Socket client = null;
                    try {
                        client = new Socket(ip, port);
                        OutputStream out = client.getOutputStream();
                        out.write((msg + "\n").getBytes());
                        out.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        NetUtils.close(client);
                    }
                }
            }).start();
        }
    }

}
