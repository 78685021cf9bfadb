/*
 * Registration form that collects a username, which must be a phone number, a password entered
 * twice, a name, a subject picked from a course dialog, and a security question with its answer.
 * register checks the fields in a fixed order and sends the first complete RegInfo through
 * UserManager. The response is turned into a status code and posted to the main thread as an
 * ExecuteResult, which shows a message. On success it saves a local user and returns that user and
 * the password to the caller before finishing. onDestroy cancels the pending request, and both
 * callbacks ignore cancelled calls.
 */
package com.fenviro.teacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.bean.User;
import com.fenviro.teacher.net.beans.Question;
import com.fenviro.teacher.net.beans.RegInfo;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.NetCall;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.http.UserUtils;
import com.fenviro.teacher.ui.CourseDlg;
import com.fenviro.teacher.ui.CustomTitle;
import com.fenviro.teacher.ui.UIUtils;
import com.fenviro.teacher.util.ShowUtils;
import com.fenviro.teacher.util.TxUtils;
import com.fenviro.teacher.view.NormalEditText;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 说明：注册
 *
 * @see BaseActivity
 */
public class RegisterActivity extends BaseActivity implements com.fenviro.teacher.net.http.Callback {

    private static final int READ_INTERVAL = 60000;
    /**
     * Created during construction on the main thread, so posted results run there and may touch
     * views.
     */
    private Handler mHandler = new Handler();
    private EditText et_password_confirm;
    private EditText et_password;
    private EditText et_usrename;
    private EditText et_subject;
    private TextView tv_question;
    private ImageView iv_subject;
    private NormalEditText et_answer;
    private NormalEditText et_name;
    private Button bn_register;
    private Button bn_cancel;
    private Spinner sp_questions;

    private UserManager manager;
    private NetCall registerCall;

    private TextView tv_school;

    /**
     * Kept after a request is sent so the success handler can build the local user from it.
     */
    private RegInfo mRegInfo;

    @Override
    protected int bindLayout() {
        return R.layout.activity_register;
    }

    @Override
    protected void initView(View view) {
        UIUtils.updateScreenOrientation(this);
        et_usrename = $(R.id.et_username);
        et_password = $(R.id.et_password);
        et_password_confirm = $(R.id.et_password_confirm);
        et_name = $(R.id.et_name);
        et_answer = $(R.id.et_answer);
        sp_questions = $(R.id.sp_questions);
        bn_register = $(R.id.bn_register);
        bn_cancel = $(R.id.bn_cancel);
        tv_question = $(R.id.tv_question);
        et_subject = $(R.id.et_subject);
        iv_subject = $(R.id.iv_subject);

        bn_register.setOnClickListener(this);
        bn_cancel.setOnClickListener(this);
        iv_subject.setOnClickListener(this);
    }

    @Override
    protected void initData(Context mContext) {
        new CustomTitle(this).addBack().setTitle(R.string.register);
        manager = new UserManager(this);
        List<Question> questions = UserUtils.getRegisterQuestions();
        sp_questions.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, questions));
        // The spinner starts on the first entry; register rejects any selected question whose type
        // is zero or less.
        sp_questions.setSelection(0);
    }

    @Override
    protected void viewClick(View v) {
        switch (v.getId()) {
            case R.id.bn_cancel:
                finish();
                break;
            case R.id.iv_subject:
                showSelectCourseDlg();
                break;
            case R.id.bn_register:
                register();
                break;
        }
    }

    private void showSelectCourseDlg() {
        // Only the course name is copied into the subject field; the key passed with it is not
        // kept.
        CourseDlg mDlg = new CourseDlg(this, null);
        mDlg.setOnCourseSelectedListener(new CourseDlg.OnCourseSelectedListener() {
            @Override
            public void onCourse(String course, String key) {
                et_subject.setText(course);
            }
        });
        mDlg.show();
    }

    /**
     * The first failed check shows a message and, except for the question check, moves focus to
     * its field. Emptiness comes first, then the question and answer, then phone format, then
     * password match. Passwords are not trimmed, so spaces count.
     */
    private void register() {
        String username = et_usrename.getText().toString().trim();
        String password = et_password.getText().toString();
        String password_confirm = et_password_confirm.getText().toString();
        String name = et_name.getText().toString().trim();
        String subject = et_subject.getText().toString().trim();
        Question question = (Question) sp_questions.getSelectedItem();
        String answer = et_answer.getText().toString().trim();
        if (!TxUtils.has(username)) {
            ShowUtils.msgBox(R.string.username_cannot_is_null);
            et_usrename.requestFocus();
        } else if (!TxUtils.has(password) || !TxUtils.has(password_confirm)) {
            ShowUtils.msgBox(R.string.password_cannot_is_null);
            et_password.requestFocus();
        } else if (!TxUtils.has(name)) {
            ShowUtils.msgBox(R.string.name_cannot_is_null);
            et_name.requestFocus();
        } else if (!TxUtils.has(subject)) {
            ShowUtils.msgBox(R.string.subject_cannot_is_null);
            et_subject.requestFocus();
        } else if (question.type <= 0) {
            ShowUtils.msgBox(R.string.please_select_question);
        } else if (!TxUtils.has(answer)) {
            ShowUtils.msgBox(R.string.please_input_answer);
            et_answer.requestFocus();
        } else if (!TxUtils.isPhoneNumber(username)) {
            ShowUtils.msgBox(R.string.phone_number_format_error);
            et_usrename.requestFocus();
        } else if (!password.equals(password_confirm)) {
            ShowUtils.msgBox(R.string.two_password_not_matches);
            et_password_confirm.requestFocus();
        } else {
            mRegInfo = new RegInfo(username, password, name, subject, question.type, answer);
            // The call is kept so onDestroy can cancel it.
            registerCall = manager.register(mRegInfo, this);
        }
    }


    @Override
    public void onResponse(String url, Call call, Response response, Object param) {
        // Results of a cancelled call are dropped so a closed screen gets no updates.
        if (!call.isCanceled()) {
            int result = JsonParse.parseResult(response);
            // The callback's thread is not assumed to be the main thread, so the UI work is posted
            // through the Handler.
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
                    ShowUtils.msgBox(R.string.register_success);
                    // The result is set before finish so that the calling activity receives it.
                    registerLocalUser();
                    finish();
                    break;
                case UrlConst.STATUS_FAILURE:
                    ShowUtils.msgBox(R.string.register_failure);
                    break;
                case UrlConst.STATUS_REGISTER_NAME_EXIST:
                    ShowUtils.msgBox(R.string.this_user_used);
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

    /**
     * 注册本地用户
     */
    private void registerLocalUser() {
        // The saved user, and the password as entered, go back to the caller under "data" and
        // "password".
        if (mRegInfo != null) {
            User user = new User(mRegInfo.username, "", mRegInfo.name);
            UserUtils.saveLocalUser(user);
            Intent intent = new Intent();
            intent.putExtra("data", user);
            intent.putExtra("password", mRegInfo.password);
            setResult(RESULT_OK, intent);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (registerCall != null) {
            // Cancelling makes the callbacks skip their result.
            registerCall.cancel();
        }
    }
}
