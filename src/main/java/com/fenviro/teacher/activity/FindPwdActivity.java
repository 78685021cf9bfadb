/*
 * First step of password recovery: the user enters a user name, and queryUserQuestion asks the
 * server for that account's question type. On success ResetPwdActivity opens with the type and the
 * name. The Callback methods parse the reply into a Result and post an ExecuteResult to mHandler.
 * The name is kept in the userName field because the posted runnable reads it after next has
 * returned, and mCall is canceled in onDestroy while canceled replies are dropped.
 */
package com.fenviro.teacher.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.beans.Result;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.NetCall;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.ui.CustomTitle;
import com.fenviro.teacher.util.ShowUtils;
import com.fenviro.teacher.util.TxUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FindPwdActivity extends BaseActivity implements Callback {

	private EditText et_username;
	private Button bn_next;
	private UserManager manager;

	private Handler mHandler = new Handler();
	private NetCall mCall;
	private String userName;

	@Override
	protected int bindLayout() {
		return R.layout.activity_find_pwd;
	}

	@Override
	protected void initView(View view) {
		new CustomTitle(this).addBack().setTitle(R.string.find_password);
		et_username = (EditText) $(R.id.et_username);
		bn_next = (Button) $(R.id.bn_next);
		bn_next.setOnClickListener(this);
	}

	@Override
	protected void initData(Context mContext) {
		manager = new UserManager(this);
	}

	@Override
	protected void viewClick(View v) {
		// Any click lands here; only bn_next has this listener.
		next();
	}

	private void next() {
		// This local variable shadows the field until validation passes, so a blank entry never
		// overwrites a previously queried name.
		String userName = et_username.getText().toString().trim();
		if (!TxUtils.has(userName)) {
			ShowUtils.msgBox(R.string.username_cannot_is_null);
			et_username.requestFocus();
			return;
		}
		this.userName = userName;
		mCall = manager.queryUserQuestion(userName, this);
	}

	@Override
	public void onResponse(String url, Call call, Response response, Object param) {
		if (call.isCanceled()) {
			return;
		}
		Result result = JsonParse.parseUserQuestionType(response);
		mHandler.post(new ExecuteResult(result));
	}

	@Override
	public void onFailure(String url, Call call, IOException e) {
		if (call.isCanceled()) {
			return;
		}
		mHandler.post(new ExecuteResult(Result.getErrorInstance()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCall != null) {
			mCall.cancel();
		}
	}

	private class ExecuteResult implements Runnable {

		private Result result;

		public ExecuteResult(Result result) {
			this.result = result;
		}

		@Override
		public void run() {
			switch (result.code) {
			case UrlConst.STATUS_SUCCESS:
				// On success the parser's data is cast to Integer and unboxed, so it must be a
				// non-null Integer here.
				int type = (Integer) result.data;
				Bundle bundle = new Bundle();
				bundle.putInt("type", type);
				bundle.putString("userName", userName);
				go(ResetPwdActivity.class, bundle);
				// Finishing removes this step from the back stack, so Back from the reset screen
				// skips it.
				finish();
				break;
			case UrlConst.STATUS_FAILURE:
				ShowUtils.msgBox(R.string.operation_failure);
				break;
			case UrlConst.STATUS_ERROR:
				ShowUtils.msgHttpNetworkError();
				break;
			// Code 2 is matched as a bare number; any code not listed in this switch shows
			// nothing.
			case 2:
				ShowUtils.msgBox(R.string.this_user_not_exist);
				break;
			case UrlConst.STATUS_NULL_VALUE:
				ShowUtils.msgBox(R.string.server_exception);
				break;
			}
		}
	}

}
