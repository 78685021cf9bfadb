/*
 * Lets the user type feedback and submit it to the server. feedBack trims and checks the text, and
 * reportFeedback sends it through a newly created UserManager. Both callbacks funnel into
 * resultEnd, which posts the outcome to mHandler so the views are touched on the thread that built
 * the activity. Canceled calls post nothing.
 */
package com.fenviro.teacher.activity;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.ui.CustomTitle;
import com.fenviro.teacher.util.ShowUtils;
import com.fenviro.teacher.util.TxUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FeedbackActivity extends BaseActivity {

	private EditText et_message;
	private Button bn_submit;
	private UserManager manager;
	private Handler mHandler = new Handler();

	@Override
	protected int bindLayout() {
		return R.layout.activity_feedback;
	}

	@Override
	protected void initView(View view) {
		new CustomTitle(this).addBack().setTitle("意见反馈");
		manager = new UserManager(this);
		et_message = (EditText) $(R.id.et_message);
		bn_submit = (Button) $(R.id.bn_submit);
		bn_submit.setOnClickListener(this);
	}

	@Override
	protected void initData(Context mContext) {

	}

	@Override
	protected void viewClick(View v) {
		switch (v.getId()) {
		case R.id.bn_submit:
			feedBack();
			break;
		}
	}

	private void feedBack() {
		// Trimming first means text made only of spaces counts as empty and is never sent.
		String msg = et_message.getText().toString().trim();
		if (TxUtils.isEmpty(msg)) {
			ShowUtils.msgBox("请输入反馈内容");
		} else {
			reportFeedback(msg);
		}
	}

	private void reportFeedback(String message) {
		UserManager manager = new UserManager(this);
		manager.reportFeedback(message, new Callback() {

			@Override
			public void onResponse(String url, Call call, Response response,
					Object data) {
				if (!call.isCanceled()) {
					int result = JsonParse.parseResult(response);
					resultEnd(result);
				}
			}

			@Override
			public void onFailure(String url, Call call, IOException e) {
				if (!call.isCanceled()) {
					// A transport failure is mapped to STATUS_ERROR, which resultEnd reports like
					// any other non-success code.
					resultEnd(UrlConst.STATUS_ERROR);
				}
			}
		});
	}

	private void resultEnd(int result) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Only success clears the box, so after a failure the text stays for another try.
				if (result == UrlConst.STATUS_SUCCESS) {
					et_message.setText("");
					ShowUtils.msgBox("提交成功");
				} else {
					ShowUtils.msgBox("提交失败");
				}
			}
		});
	}

}
