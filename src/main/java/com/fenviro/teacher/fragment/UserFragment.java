/*
 * Drives the user settings page: the layout from getLayoutId holds one LinearLayout row per
 * setting, initView stores each row in a field and registers this fragment as its click listener,
 * and onClick switches on the clicked view's id to pick a destination. The personal-info row is
 * handed to the host activity through mMainActivity, and the other handled rows pass an Activity
 * class to go. Clicks can only arrive after initView has run, since the listeners are attached
 * there.
 */
package com.fenviro.teacher.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.activity.AboutActivity;
import com.fenviro.teacher.activity.BaseSettingActivity;
import com.fenviro.teacher.activity.FeedbackActivity;
import com.fenviro.teacher.activity.LockSettingActivity;
import com.fenviro.teacher.activity.MsgSettingActivity;
import com.fenviro.teacher.activity.TransferSettingActivity;

/**
 * 个人信息管理
 */
public class UserFragment extends BaseFragment implements View.OnClickListener {

	private TextView tv_name;
	private TextView tv_school;
	private LinearLayout ll_settings_user;//个人信息
	private LinearLayout ll_settings_base;//基本设置
	private LinearLayout ll_settings_lockscr;//黑屏设置
	private LinearLayout ll_settings_message;//消息设置
	private LinearLayout ll_settings_security;//安全设置
	private LinearLayout ll_settings_feedback;//意见反馈
	private LinearLayout ll_settings_transfer;//转发设置
	private LinearLayout ll_settings_about;//关于我们

	@Override
	protected void initData(View root) {

	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_user;
	}

	@Override
	protected void initView(View root, Bundle savedInstanceState) {

		ll_settings_user = $(R.id.ll_settings_user);
		ll_settings_base = $(R.id.ll_settings_base);
		ll_settings_lockscr = $(R.id.ll_settings_lockscr);
		ll_settings_message = $(R.id.ll_settings_message);
		ll_settings_security = $(R.id.ll_settings_security);
		ll_settings_feedback = $(R.id.ll_settings_feedback);
		ll_settings_transfer = $(R.id.ll_settings_transfer);
		ll_settings_about = $(R.id.ll_settings_about);

		// Every row shares this one listener, so onClick has to tell them apart by view id; a new
		// row needs both a listener here and a case in the switch.
		ll_settings_user.setOnClickListener(this);
		ll_settings_base.setOnClickListener(this);
		ll_settings_lockscr.setOnClickListener(this);
		ll_settings_message.setOnClickListener(this);
		ll_settings_security.setOnClickListener(this);
		ll_settings_feedback.setOnClickListener(this);
		ll_settings_transfer.setOnClickListener(this);
		ll_settings_about.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			// The only row not routed through go; it calls back into the host activity instead.
			case R.id.ll_settings_user:
				mMainActivity.goUserSettings();
				break;

			case R.id.ll_settings_base:
				go(BaseSettingActivity.class);
				break;

			case R.id.ll_settings_lockscr:
				go(LockSettingActivity.class);
				break;

			case R.id.ll_settings_message:
				go(MsgSettingActivity.class);
				break;

			case R.id.ll_settings_transfer:
				go(TransferSettingActivity.class);
				break;

			case R.id.ll_settings_feedback:
				go(FeedbackActivity.class);
				break;

			case R.id.ll_settings_about:
				go(AboutActivity.class);
				break;
		}
	}
}
