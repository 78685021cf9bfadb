/*
 * Edits the current user's lock-screen text and transparency. initData fills the form from
 * UserUtils.user, Save sends both values through UserManager, and resultEnd posts the outcome to
 * mHandler. The submitted values are kept in the lockText and lockTransparent fields because the
 * posted runnable copies them into UserUtils.user and saves it locally only after the server
 * reports success. A failed save therefore leaves the stored settings untouched.
 */
package com.fenviro.teacher.activity;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.http.UserUtils;
import com.fenviro.teacher.ui.CustomTitle;
import com.fenviro.teacher.util.ShowUtils;
import com.fenviro.teacher.util.TxUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class LockSettingActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private EditText et_lock_text;
	private ToggleButton sw_lock_transparent;
	private Button bn_save;

	private UserManager manager;
	private Handler mHandler = new Handler();

	private String lockText;
	private boolean lockTransparent;

	@Override
	protected int bindLayout() {
		return R.layout.activity_lock_setting;
	}

	@Override
	protected void initView(View view) {
		new CustomTitle(this).addBack().setTitle("锁屏设置");
		manager = new UserManager(this);
		et_lock_text = (EditText) $(R.id.et_lock_text);
		sw_lock_transparent = (ToggleButton) $(R.id.sw_lock_transparent);
		bn_save = (Button) $(R.id.bn_save);
	}

	@Override
	protected void initData(Context mContext) {
		bn_save.setOnClickListener(this);
		sw_lock_transparent.setChecked(UserUtils.user.lockTransparent);
		// When TxUtils.has rejects the stored text, the box is set to an empty string instead.
		et_lock_text.setText(TxUtils.has(UserUtils.user.lockText) ? UserUtils.user.lockText
				: "");
	}

	@Override
	protected void viewClick(View v) {
		switch (v.getId()) {
		case R.id.bn_save:
			// Captured before the request, so the values committed on success are exactly those
			// that were sent, even if the form is edited meanwhile.
			lockText = et_lock_text.getText().toString().trim();
			lockTransparent = sw_lock_transparent.isChecked();
			manager.changeLockScreenSettings(lockText, lockTransparent,
					new Callback() {

						@Override
						public void onResponse(String url, Call call,
								Response response, Object data) {
							int result = JsonParse.parseResult(response);
							resultEnd(result, call);
						}

						@Override
						public void onFailure(String url, Call call,
								IOException e) {
							resultEnd(UrlConst.STATUS_ERROR, call);
						}
					});
			break;
		}
	}

	private void resultEnd(final int result, Call call) {
		// Both the reply path and the failure path check cancellation here, so a canceled call
		// shows no message.
		if (call.isCanceled())
			return;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (result == UrlConst.STATUS_SUCCESS) {
					UserUtils.user.lockTransparent = lockTransparent;
					UserUtils.user.lockText = lockText;
					// The in-memory user is updated before saving, so the saved copy holds both
					// new values.
					UserUtils.saveLocalUser(UserUtils.user);
					ShowUtils.msgBox("修改成功");
					finish();
				} else {
					ShowUtils.msgBox("修改失败");
				}
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

}
