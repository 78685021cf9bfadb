/*
 * Shows the signed-in user's name, username and school from UserUtils.user, and offers entry
 * points to change the name or password and to log off. The text fields are refilled on every
 * onResume, so changes made to UserUtils.user while another screen was open appear on return.
 * Log-off clears nothing here. After confirmation it returns RESULT_OK with ResultCode.CODE_LOGOFF
 * in the "code" extra and finishes.
 */
package com.fenviro.teacher.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.consts.ResultCode;
import com.fenviro.teacher.net.http.UserUtils;
import com.fenviro.teacher.ui.CustomTitle;

public class UserSettingActivity extends BaseActivity {

    private Button bn_logoff;

    private LinearLayout ll_my_name;
    private LinearLayout ll_my_password;

    private TextView tv_name;
    private TextView tv_username;
    private TextView tv_school;

    @Override
    protected int bindLayout() {
        return R.layout.activity_user_setting;
    }

    @Override
    protected void initView(View view) {
        new CustomTitle(this).addBack().setTitle("个人信息");
        tv_name = $(R.id.tv_name);
        tv_username = $(R.id.tv_username);
        tv_school = $(R.id.tv_school);
        bn_logoff = $(R.id.bn_logoff);
        ll_my_name = $(R.id.ll_my_name);
        ll_my_password = $(R.id.ll_my_password);
        // Clicks on all three views arrive in viewClick, which dispatches on the view id.
        bn_logoff.setOnClickListener(this);
        ll_my_name.setOnClickListener(this);
        ll_my_password.setOnClickListener(this);
    }

    @Override
    protected void initData(Context mContext) {

    }

    private void initUserInfo(){
        // Reads UserUtils.user directly, so it must be non-null whenever this screen resumes.
        tv_name.setText(UserUtils.user.name);
        tv_username.setText(UserUtils.user.userName);
        tv_school.setText(UserUtils.user.school);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initUserInfo();
    }

    @Override
    protected void viewClick(View v) {
        switch (v.getId()){
            case R.id.ll_my_name:
                go(ChangeInfoActivity.class);
                break;
            case R.id.ll_my_password:
                go(ChangePwdActivity.class);
                break;
            case R.id.bn_logoff:
                showLogoffDlg();
                break;
        }
    }

    private void showLogoffDlg(){
        new AlertDialog.Builder(this).setTitle(getString(R.string.logoff)).setMessage(getString(R.string.confirm_logoff))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        data.putExtra("code", ResultCode.CODE_LOGOFF);
                        // Only an activity that started this one for a result receives the code;
                        // the screen itself ends the session nowhere.
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            // Cancel just dismisses the dialog and leaves the user signed in.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        }).create().show();
    }
}
