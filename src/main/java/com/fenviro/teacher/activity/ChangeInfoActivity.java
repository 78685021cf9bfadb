package com.fenviro.teacher.activity;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.bean.User;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.NetCall;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.http.UserUtils;
import com.fenviro.teacher.ui.CustomTitle;
import com.fenviro.teacher.util.ShowUtils;
import com.fenviro.teacher.util.TxUtils;
import com.fenviro.teacher.view.NormalEditText;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 修改个人信息
 */

public class ChangeInfoActivity extends BaseActivity implements Callback {

    private NormalEditText et_name;
    private EditText et_subject;
    private TextView tv_school;
    private Button bn_ok;
    private Button bn_cancel;
    private UserManager manager;
    private NetCall mNetCall;

    @Override
    protected int bindLayout() {
        return R.layout.activity_change_info;
    }

    @Override
    protected void initView(View view) {
        new CustomTitle(this).addBack().setTitle("修改个人信息");

        et_name = $(R.id.et_name);
        et_subject = $(R.id.et_subject);
        tv_school = $(R.id.tv_school);
        bn_ok = $(R.id.bn_ok);
        bn_cancel = $(R.id.bn_cancel);

        bn_ok.setOnClickListener(this);
        bn_cancel.setOnClickListener(this);
        tv_school.setOnClickListener(this);
    }

    @Override
    protected void initData(Context mContext) {
        et_name.setText(UserUtils.user.name);
        et_subject.setText(UserUtils.user.subject);
        // Selecting the existing name makes typing replace it.
        et_name.selectAll();

        manager = new UserManager(this);
    }

    @Override
    protected void viewClick(View v) {
        switch (v.getId()) {

            case R.id.bn_cancel:
                finish();
                break;

            case R.id.bn_ok:
                changeInfo();
                break;
        }
    }

    /**
     * 修改信息
     */
    private void changeInfo() {
        String name = et_name.getText().toString().trim();
        if (TxUtils.isEmpty(name)) {
            ShowUtils.msgBox("姓名不能为空");
            et_name.requestFocus();
        } else {
            String subject = et_subject.getText().toString().trim();
            if (TxUtils.isEmpty(subject)) {
                ShowUtils.msgBox("科目不能为空");
                et_subject.requestFocus();
            } else {
                User user = new User();
                user.name = name;
                user.subject = subject;
                // On result 0 ExecuteResult casts param to User and copies it locally, so this
                // call must hand the same user back as param.
                mNetCall = manager.changeUserInfo(user, this);
            }
        }
    }

    private Handler mHandler = new Handler();

    @Override
    public void onResponse(String url, Call call, Response response, Object param) {
        // Responses arriving after onDestroy cancelled the call are ignored, so no UI work touches
        // a finished page.
        if (call.isCanceled()) {
            return;
        }
        int result = JsonParse.parseResult(response);
        mHandler.post(new ExecuteResult(result, param));
    }

    @Override
    public void onFailure(String url, Call call, IOException e) {
        if (call.isCanceled()) {
            return;
        }
        // -2147483647 marks a network failure, and ExecuteResult matches it.
        mHandler.post(new ExecuteResult(UrlConst.STATUS_ERROR));
    }

    private class ExecuteResult implements Runnable {

        private int result;
        private Object param;

        public ExecuteResult(int result) {
            this.result = result;
        }

        public ExecuteResult(int result, Object param) {
            this.result = result;
            this.param = param;
        }

        @Override
        public void run() {
            // -1 means not logged in, 0 success, 1 failure, and -2147483648 (Integer.MIN_VALUE) a
            // server exception. Any other code shows nothing.
            switch (result) {

                case UrlConst.STATUS_UNLOGIN:
                    ShowUtils.msgUnloginError();
                    break;

                // 网络异常
                case UrlConst.STATUS_ERROR:
                    ShowUtils.msgHttpNetworkError();
                    break;

                case UrlConst.STATUS_SUCCESS:
                    ShowUtils.msgBox(R.string.change_success);
                    changeUserInfo((User) param);
                    break;

                case UrlConst.STATUS_FAILURE:
                    ShowUtils.msgBox(R.string.change_failure);
                    break;

                // 服务器异常
                case UrlConst.STATUS_NULL_VALUE:
                    ShowUtils.msgBox(R.string.server_exception);
                    break;
            }
        }
    }

    /**
     * Only name and subject are copied. The local copy is saved before the page closes.
     */
    private void changeUserInfo(User user) {
        UserUtils.user.name = user.name;
        UserUtils.user.subject = user.subject;

        UserUtils.saveLocalUser(UserUtils.user);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling makes any late callback see isCanceled and return early.
        if(mNetCall != null){
            mNetCall.cancel();
        }
    }
}
