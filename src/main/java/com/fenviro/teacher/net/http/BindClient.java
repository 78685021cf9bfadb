/*
 * Binds one student's user account through UserManager and turns the server's reply into a single
 * yes/no report to an optional listener. run() starts the request with this object as its
 * Callback, so onResponse or onFailure later decides the outcome. Register the listener with
 * setOnBindCallback before run(), or the result is dropped.
 */
package com.fenviro.teacher.net.http;

import com.fenviro.teacher.net.contacts.students.Student;
import com.fenviro.teacher.util.Dbg;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class BindClient implements Runnable, Callback {
    private UserManager userManager;
    private Student student;
    private OnBindCallback onBindCallback;

    public BindClient(Student student) {
        this.student = student;
        userManager = new UserManager();
    }

    @Override
    public void run() {
        // The request is keyed by the student's userId; the Student itself is only handed back to
        // the listener.
        userManager.bindClient(student.userId, this);
    }

    @Override
    public void onResponse(String url, Call call, Response response, Object data) {
        int result = JsonParse.parseResult(response);

        Dbg.print("绑定结果=" + result);
        // A code saying the client is already bound also counts as success, so repeating a bind is
        // not reported as a failure.
        if (result == UrlConst.STATUS_SUCCESS || result == UrlConst.STATUS_CLIENT_BINDED) {//绑定成功
            if (onBindCallback != null)
                onBindCallback.onBindCompleted(true, student);
        } else {//绑定失败
            if (onBindCallback != null)
                onBindCallback.onBindCompleted(false, student);
        }
    }

    @Override
    public void onFailure(String url, Call call, IOException e) {
        if (onBindCallback != null)
            onBindCallback.onBindCompleted(false, student);
    }


    public void setOnBindCallback(OnBindCallback onBindCallback) {
        this.onBindCallback = onBindCallback;
    }

    public interface OnBindCallback {
        /**
         * 绑定完成
         *
         * @param success 绑定结果，true表示绑定成功
         * @param student 被绑定对象
         */
        void onBindCompleted(boolean success, Student student);
    }
}
