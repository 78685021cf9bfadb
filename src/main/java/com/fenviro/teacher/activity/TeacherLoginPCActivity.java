/*
 * Confirms a login for a code passed in the "data" intent extra. Pressing the button sends the
 * code through UserManager.checkTeacherLogin. The callback's outcome is handed to the main thread
 * through a Handler. There, a success result closes the screen, while any other result or a
 * network failure shows a message box.
 */
package com.fenviro.teacher.activity;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.util.ShowUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class TeacherLoginPCActivity extends BaseActivity {

    private Button bn_login;


    /**
     * Created on the main thread, so the callbacks post here and finish and the message boxes run
     * on that thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected int bindLayout() {
        return R.layout.activity_teacher_login_pc;
    }

    @Override
    protected void initView(View view) {
        bn_login = $(R.id.bn_login);
        bn_login.setOnClickListener(this);

    }

    @Override
    protected void initData(Context mContext) {


    }

    @Override
    protected void viewClick(View v) {
        switch (v.getId()){
            case R.id.bn_login:
                loginPC();
                break;
        }
    }

    private void loginPC(){
        // Passed on as-is, including null when the extra was never set.
        String userCode = getIntent().getStringExtra("data");
        UserManager manager = new UserManager(this);
        manager.checkTeacherLogin(userCode, new Callback() {
            @Override
            public void onResponse(String url, Call call, Response response, Object data) {
                // A non-successful HTTP response shows nothing and leaves the screen open.
                if (response.isSuccessful()) {

                    // Parsed in the callback before posting, so only the resulting int crosses to
                    // the main thread.
                    final int result = JsonParse.parseResult(response);

                    mHandler.post(new Runnable(){

                        @Override
                        public void run() {
                            if(result==UrlConst.STATUS_SUCCESS){
                                finish();
                            } else {
                                // Covers every parsed result other than STATUS_SUCCESS.
                                ShowUtils.msgBox("登录失败");
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(String url, Call call, IOException e) {
                mHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        ShowUtils.msgBox("登录失败，请检查网络");
                    }
                });
            }
        });
    }
}
