/*
 * Resets a password using a security answer. The incoming bundle gives the question index and the
 * user name, which are shown to the user. After the answer is given and both password fields
 * match, resetUserPassword is called. The status code is posted to the main thread, where success
 * finishes the screen and other codes show a message.
 */
package com.fenviro.teacher.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.beans.Question;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.NetCall;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.http.UserUtils;
import com.fenviro.teacher.ui.CustomTitle;
import com.fenviro.teacher.util.ShowUtils;
import com.fenviro.teacher.util.TxUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ResetPwdActivity extends BaseActivity implements com.fenviro.teacher.net.http.Callback {
    private TextView tv_question;
    /**
     * Created on the main thread, so posted results run there.
     */
    private Handler mHandler = new Handler();
    private EditText et_password_confirm;
    private EditText et_password;
    private EditText et_answer;
    private Button bn_ok;

    private UserManager manager;
    private NetCall mCall;

    private String userName;

    @Override
    protected int bindLayout() {
        return R.layout.activity_reset_pwd;
    }

    @Override
    protected void initView(View view) {
        new CustomTitle(this).addBack().setTitle(R.string.reset_set_password);
        tv_question = $(R.id.tv_question);
        et_answer = $(R.id.et_answer);
        et_password = $(R.id.et_password);
        et_password_confirm = $(R.id.et_password_confirm);
        bn_ok = $(R.id.bn_ok);
        bn_ok.setOnClickListener(this);
    }

    @Override
    protected void initData(Context mContext) {
        Bundle bundle = getData();
        if (bundle != null) {
            // Bundle.getInt returns 0 when "type" is absent, so the first question is shown by
            // default.
            int type = bundle.getInt("type");
            userName = bundle.getString("userName");
            // type is used as an index into the question list and must fall within its range.
            Question question = UserUtils.getRegisterQuestions().get(type);
            if (question != null)
                tv_question.setText(getString(R.string.user_m) + userName + "\n" + getString(R.string.question_m) + question.name);
        }
        manager = new UserManager(this);
    }

    @Override
    protected void viewClick(View v) {
        switch (v.getId()) {
            case R.id.bn_ok:
                resetPassword();
                break;
        }
    }

    private void resetPassword() {
        String answer = et_answer.getText().toString().trim();
        String password = et_password.getText().toString();
        String password_confirm = et_password_confirm.getText().toString();

        if (!TxUtils.has(answer)) {
            ShowUtils.msgBox(R.string.please_input_answer);
            et_answer.requestFocus();
        } else if (!TxUtils.has(password) || !TxUtils.has(password_confirm)) {
            // Unlike the other checks, this branch does not move focus.
            ShowUtils.msgBox(R.string.password_cannot_is_null);
        } else if (!password.equals(password_confirm)) {
            ShowUtils.msgBox(R.string.two_password_not_matches);
            et_password_confirm.requestFocus();
        } else {
            // The call is kept so onDestroy can cancel it.
            mCall = manager.resetUserPassword(userName, answer, password, this);
        }
    }

    @Override
    public void onResponse(String url, Call call, Response response, Object param) {
        // A cancelled call's result is dropped; others are posted to the main thread for display.
        if (!call.isCanceled()) {
            int result = JsonParse.parseResult(response);
            mHandler.post(new ExecuteResult(result));
        }
    }

    @Override
    public void onFailure(String url, Call call, IOException e) {
        if (!call.isCanceled()) {
            // network failure code
            mHandler.post(new ExecuteResult(UrlConst.STATUS_ERROR));
        }
    }

    /**
     * Maps a status code to a message; codes not listed show nothing.
     */
    private class ExecuteResult implements Runnable {
        private int result;

        public ExecuteResult(int result) {
            this.result = result;
        }

        @Override
        public void run() {
            switch (result) {
                case UrlConst.STATUS_SUCCESS:
                    ShowUtils.msgBox(R.string.password_set_success);
                    // The screen closes only when the reset succeeds; every other result leaves
                    // the form open for another try.
                    finish();
                    break;
                case UrlConst.STATUS_FAILURE:
                    ShowUtils.msgBox(R.string.password_set_failure);
                    break;
                case UrlConst.STATUS_RESET_PASSWORD_ANSWER_ERROR:
                    ShowUtils.msgBox(R.string.answer_error);
                    break;
                case UrlConst.STATUS_NULL_VALUE:
                    ShowUtils.msgBox(R.string.server_exception);
                    break;
                case UrlConst.STATUS_ERROR:
                    ShowUtils.msgHttpNetworkError();
                    break;
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCall != null) {
            // Cancelling a pending request makes the callbacks skip their result.
            mCall.cancel();
        }
    }
}
