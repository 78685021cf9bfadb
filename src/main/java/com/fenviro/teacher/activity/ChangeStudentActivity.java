/*
 * Shows a student's details carried in the "data" intent extra and lets the teacher confirm that
 * student's change request on the server. initData decodes the extra, which is Base64 text holding
 * a JSON object, into a StudentInfo and fills the four labels. changeStudentInfo sends the
 * student's userId through UserManager and posts a message for the reply to mHandler. mStudentInfo
 * is the only state linking the two steps, and it stays null if the extra is missing or does not
 * parse.
 */
package com.fenviro.teacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.bean.StudentInfo;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.JsonUtils;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.ui.CustomTitle;
import com.fenviro.teacher.util.ShowUtils;
import com.fenviro.teacher.util.StringUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeStudentActivity extends BaseActivity {

	private TextView tv_username;
	private TextView tv_school;
	private TextView tv_class;
	private TextView tv_name;
	private Button bn_ok;

	private StudentInfo mStudentInfo;
	/**
	 * Bound to the thread that builds the activity; both network replies post their messages
	 * through it.
	 */
	private Handler mHandler = new Handler();;

	@Override
	protected int bindLayout() {
		return R.layout.activity_change_student;
	}

	@Override
	protected void initView(View view) {
		new CustomTitle(this).addBack().setTitle("修改学生信息");
		tv_username = (TextView) $(R.id.tv_username);
		tv_school = (TextView) $(R.id.tv_school);
		tv_class = (TextView) $(R.id.tv_class);
		tv_name = (TextView) $(R.id.tv_name);
		bn_ok = (Button) $(R.id.bn_ok);
	}

	@Override
	protected void initData(Context mContext) {
		Intent intent = getIntent();
		if (intent != null) {
			String info = intent.getStringExtra("data");
			if (info != null) {
				mStudentInfo = parseStudentInfo(info);
				if (mStudentInfo != null) {
					initStudentInfo(mStudentInfo);
				}
			}
		}
		// The listener is set even when no student was parsed; changeStudentInfo then returns
		// without sending a request.
		bn_ok.setOnClickListener(this);
	}

	private void initStudentInfo(StudentInfo info) {
		tv_username.setText("ID：" + info.userName);
		tv_school.setText("学校：" + info.school);
		// Grade and class are joined with no separator, so grade "3" and class "2" show as 班级：32.
		tv_class.setText("班级：" + info.grade + info.uclass);
		tv_name.setText("姓名：" + info.name);
	}

	@Override
	protected void viewClick(View v) {
		switch (v.getId()) {
		case R.id.bn_ok:
			changeStudentInfo();
			break;
		}
	}

	private void changeStudentInfo() {
		// Without a student from the "data" extra there is nothing to confirm.
		if (mStudentInfo == null) {
			return;
		}
		UserManager manager = new UserManager(this);
		// Only the userId goes to the server; the other parsed fields are for display.
		manager.checkChangeStudentInfo(mStudentInfo.userId, new Callback() {

			@Override
			public void onResponse(String url, Call call, Response response,
					Object data) {
				// The reply is parsed on the callback's thread, and only the int result is
				// captured by the posted Runnable.
				final int result = JsonParse.parseResult(response);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Success and not-activated each get their own message; every other code
						// falls through to the network-failure message.
						if (result == UrlConst.STATUS_SUCCESS) {
							ShowUtils.msgBox("确认成功，请等待学生端跳转");
						} else if (result == UrlConst.STATUS_UNACTIVE) {
							ShowUtils.msgBox("你的账号未激活，请联系官方客服分配学校");
						} else {
							ShowUtils.msgBox("确认失败，请检查网络");
						}
					}
				});
			}

			// A transport failure reports failure like a response that parses to a non-zero,
			// non-2 result.
			@Override
			public void onFailure(String url, Call call, IOException e) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						ShowUtils.msgBox("确认失败，请检查网络");
					}
				});
			}
		});
	}

	private StudentInfo parseStudentInfo(String info) {
		try {
			// The extra is Base64 text, and the decoded string must be a JSON object, or
			// JSONException makes this method return null.
			String s = StringUtils.base64ToString(info);
			JSONObject sub = new JSONObject(s);
			// The JSON keys differ from the field names: "username" fills userName and "class"
			// fills uclass.
			String userId = JsonUtils.getString(sub, "userId");
			String userName = JsonUtils.getString(sub, "username");
			String school = JsonUtils.getString(sub, "school");
			String ugrade = JsonUtils.getString(sub, "grade");
			String uclass = JsonUtils.getString(sub, "class");
			String name = JsonUtils.getString(sub, "name");
			return new StudentInfo(userId, userName, school,
					ugrade, uclass, name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException, which initData and changeStudentInfo both treat as
		// having no student.
		return null;
	}

}
