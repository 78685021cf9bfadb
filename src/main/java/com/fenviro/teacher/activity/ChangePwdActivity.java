/*
 * Lets a logged-in user change their password. initView wires the OK and Cancel buttons, and
 * changePassword checks the three fields before starting the request through UserManager. The
 * Callback methods turn the reply into a status code and post an ExecuteResult to mHandler, which
 * shows a message and, on success, writes the new password into UserUtils.user. The pending
 * NetCall is kept so onDestroy can cancel it, and both callbacks drop canceled calls so nothing is
 * posted after the screen is gone.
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

public class ChangePwdActivity extends BaseActivity implements Callback {

	private UserManager manager;
	private EditText et_password;

	private EditText et_password_new;
	private EditText et_password_confirm;
	private Button bn_ok;
	private Button bn_cancel;
	/**
	 * Created with the no-argument constructor while the activity is being constructed, so it is
	 * bound to that thread's looper and runs posted results there.
	 */
	private Handler mHandler = new Handler();;
	/**
	 * Handle of the in-flight request; it stays null until OK passes validation, and onDestroy
	 * cancels it only when set.
	 */
	private NetCall mNetCall;

	@Override
	protected int bindLayout() {
		return R.layout.activity_change_pwd;
	}

	@Override
	protected void initView(View view) {
		new CustomTitle(this).addBack().setTitle("修改密码");
		et_password = (EditText) $(R.id.et_password);
		et_password_new = (EditText) $(R.id.et_password_new);
		et_password_confirm = (EditText) $(R.id.et_password_confirm);
		bn_ok = (Button) $(R.id.bn_ok);
		bn_cancel = (Button) $(R.id.bn_cancel);
		bn_ok.setOnClickListener(this);
		bn_cancel.setOnClickListener(this);
	}

	@Override
	protected void initData(Context mContext) {
		manager = new UserManager(this);
	}

	@Override
	protected void viewClick(View v) {
		switch (v.getId()) {
		case R.id.bn_ok:
			changePassword();
			break;
		case R.id.bn_cancel:
			finish();
			break;
		}
	}

	// 修改密码
	private void changePassword() {
		String password = et_password.getText().toString();
		String password_new = et_password_new.getText().toString();
		String password_confirm = et_password_confirm.getText().toString();
		// All three fields must be non-empty; any empty one stops here with one shared message
		// that does not say which field it was.
		if (TxUtils.isEmpty(password) || TxUtils.isEmpty(password_new)
				|| TxUtils.isEmpty(password_confirm)) {
			ShowUtils.msgBox(R.string.password_cannot_is_null);
			return;
		}
		// Only the new password and its confirmation are compared; on a mismatch focus moves to
		// the new-password field so both can be retyped.
		if (!TxUtils.equalsValue(password_new, password_confirm)) {
			ShowUtils.msgBox(R.string.two_password_not_matches);
			et_password_new.requestFocus();
			return;
		}
		// The new password is also passed as the trailing argument; on success ExecuteResult casts
		// the callback's data to String and stores it, so that data is expected to be this string.
		mNetCall = manager.changeUserPassword(password, password_new, this,
				password_new);
	}

	// 网络回调--------------------------------------------------------------
	@Override
	public void onResponse(String url, Call call, Response response, Object data) {
		// A canceled call means onDestroy has already run, so no result is posted.
		if (call.isCanceled()) {
			return;
		}
		int result = JsonParse.parseResult(response);
		mHandler.post(new ExecuteResult(result, data));
	}

	@Override
	public void onFailure(String url, Call call, IOException e) {
		if (call.isCanceled()) {
			return;
		}
		mHandler.post(new ExecuteResult(UrlConst.STATUS_ERROR, null));
	}

	// 执行反馈结果---------------------------------------------------------
	private class ExecuteResult implements Runnable {
		private int result;
		private Object data;

		public ExecuteResult(int result, Object data) {
			this.result = result;
			this.data = data;
		}

		@Override
		public void run() {
			// Status codes not listed here are ignored, leaving the screen as it is with no
			// message.
			switch (result) {
			case UrlConst.STATUS_SUCCESS:
				ShowUtils.msgBox(R.string.password_change_success);
				updatePassword((String) data);
				finish();
				break;
			case UrlConst.STATUS_UNLOGIN:
				ShowUtils.msgUnloginError();
				break;
			case UrlConst.STATUS_FAILURE:
				ShowUtils.msgBox(R.string.password_change_failure);
				break;
			// The server rejected the old password, so focus returns to the first field.
			case UrlConst.STATUS_OLD_PASSWORD_ERROR:
				ShowUtils.msgBox(R.string.old_password_error);
				et_password.requestFocus();
				break;
			case UrlConst.STATUS_ERROR:
				ShowUtils.msgHttpNetworkError();
				break;
			case UrlConst.STATUS_NULL_VALUE:
				ShowUtils.msgBox(R.string.server_exception);
				break;
			}
		}
	}

	// 修改成功后，修改用户的密码
	private void updatePassword(String newPassword) {
		// The in-memory user is updated first, then the same object and password are handed to
		// UserUtils to persist.
		UserUtils.user.password = newPassword;
		UserUtils.updateUserPassword(UserUtils.user, newPassword);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mNetCall != null) mNetCall.cancel();
	}
}
