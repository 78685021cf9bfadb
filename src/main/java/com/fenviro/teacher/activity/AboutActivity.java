package com.fenviro.teacher.activity;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.ui.CustomTitle;
import com.fenviro.teacher.update.SoftUtil;

/**
 * 关于页面
 * 
 */
public class AboutActivity extends BaseActivity {

	private TextView tv_version;
	private TextView tv_agreement;

	@Override
	protected int bindLayout() {
		return R.layout.activity_about;
	}

	@Override
	protected void initView(View view) {
		new CustomTitle(this).addBack().setTitle("关于");

		tv_version = $(R.id.tv_version);
		tv_agreement = $(R.id.tv_agreement);

		tv_agreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go(AgreementActivity.class);
			}
		});
	}

	@Override
	protected void initData(Context mContext) {
		// The version is read from the installed package at runtime, so this label always matches
		// the versionName of the build that is running.
		tv_version.setText("示例教师端 v" + SoftUtil.getVersionName(this, getPackageName()));
	}

	@Override
	protected void viewClick(View v) {

	}
}
