/*
 * Builds and sends the teacher app's HTTP requests. Each request method fills a Body with form
 * fields, usually starting from the session token and user id. It then posts the Body through the
 * shared HttpManager to a UrlConst endpoint, starts the returned NetCall and hands it back.
 * Replies pass through SubCallback, which forwards them to the caller's Callback and then closes
 * any progress dialog. Most requests either open their own ProgressLoopDlg tied to the call or are
 * recorded in mNetCalls. Everything in mNetCalls is cancelled together when the manager's shared
 * dialog, which only register opens, is dismissed.
 */
package com.fenviro.teacher.net.http;

import android.content.Context;
import android.content.DialogInterface;

import com.fenviro.teacher.bean.User;
import com.fenviro.teacher.net.beans.RegInfo;
import com.fenviro.teacher.net.message.Message;
import com.fenviro.teacher.net.message.MessageConst;
import com.fenviro.teacher.ui.ProgressLoopDlg;
import com.fenviro.teacher.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Listens for dismissal of its own shared progress dialog, so closing that dialog cancels the
 * calls this manager tracks.
 */
public class UserManager implements DialogInterface.OnDismissListener {
	/**
	 * Calls made without their own dialog; they are cancelled and removed only in onDismiss, so
	 * the list keeps growing until the shared dialog is dismissed.
	 */
	private List<NetCall> mNetCalls = new ArrayList<NetCall>();
	private HttpManager mHttpManager;
	/**
	 * The single shared dialog; null whenever none is open, which is what stops showProgress from
	 * opening a second one.
	 */
	private ProgressLoopDlg mDialog;
	private Context context;

	/**
	 * Leaves context null, yet showProgress and newProgress build their dialogs from it.
	 */
	public UserManager() {
		init();
	}

	public UserManager(Context context) {
		this.context = context;
		init();
	}

	private void init() {
		mHttpManager = HttpManager.getInstance();
	}

	/**
	 * Registering this manager as the dismiss listener is what links closing the dialog to
	 * cancelling everything in mNetCalls.
	 */
	private void showProgress(String msg) {
		if (msg != null && mDialog == null) {
			mDialog = new ProgressLoopDlg(context);
			mDialog.setMessage(msg);
			mDialog.setOnDismissListener(this);
			mDialog.show();
		}
	}

	/**
	 * A per-request dialog kept only in a local variable, with no dismiss listener set here;
	 * callers attach the call to it and pass it to SubCallback, which cancels it once a reply or
	 * failure arrives.
	 */
	private ProgressLoopDlg newProgress(String msg) {
		ProgressLoopDlg mDialog = new ProgressLoopDlg(context);
		mDialog.setMessage(msg);
		mDialog.show();

		return mDialog;
	}

	/**
	 * Dialog.cancel also dismisses the dialog, so this runs onDismiss and cancels every tracked
	 * call. Clearing the field afterwards lets showProgress open a fresh dialog later.
	 */
	private void cancelProgress() {
		if (mDialog != null) {
			mDialog.cancel();
			mDialog = null;
		}
	}

	/**
	 * Reads the token and user id from UserUtils' static state at call time, so they must be set
	 * before any request built on this body. Each call returns a new Body that callers extend with
	 * their own fields.
	 */
	public static Body getUserBody() {
		return new Body().add("token", UserUtils.getToken()).add("userId",
				UserUtils.getUserId());
	}

	/**
	 * 用户注册
	 */
	public NetCall register(RegInfo info, Callback callback) {
		// The only request that uses the shared dialog; tracking its call in mNetCalls means
		// dismissing that dialog cancels it.
		showProgress("正在注册...");
		Body body = new Body().add("username", info.username)
				.add("password", info.password)
				.add("name", info.name)
				.add("subject", info.subject)
				.add("question", info.question)
				.add("answer", info.answer);
		NetCall netCall = mHttpManager.post(UrlConst.REGISTER_USER, body,
				new SubCallback(callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 用户登录
	 */
	public NetCall login(User user, boolean isProgress, Callback callback) {
		// No dialog is shown here; the call is only tracked for cancellation by the shared dialog.
		Body body = new Body().add("username", user.userName).add(
				"password", user.password);
		NetCall netCall = mHttpManager.post(UrlConst.LOGIN_USER, body, new SubCallback(
				callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 查询用户的密码问题
	 */
	public NetCall queryUserQuestion(String userName, Callback callback) {
		// Dialog-backed requests open the dialog before posting so it can go into SubCallback, and
		// attach the call only after post because the call exists only then; these calls are never
		// added to mNetCalls.
		ProgressLoopDlg mDialog = newProgress("正在验证用户名...");
		Body body = new Body().add("username", userName);
		NetCall netCall = mHttpManager.post(UrlConst.QUERY_USER_QUESTION, body,
				new SubCallback(callback, mDialog));
		mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 重置用户的密码
	 */
	public NetCall resetUserPassword(String userName, String answer,
			String password, Callback callback) {
		ProgressLoopDlg mDialog = newProgress("正在提交请求...");
		Body body = new Body().add("username", userName)
				.add("answer", answer)
				.add("password", password);
		NetCall netCall = mHttpManager.post(UrlConst.RESET_PASSWORD, body,
				new SubCallback(callback, mDialog));
		mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 修改用户的密码
	 */
	public NetCall changeUserPassword(String oldPassword, String newPassword,
			Callback callback, Object param) {
		ProgressLoopDlg mDialog = newProgress("正在提交请求...");
		Body body = getUserBody().add("old_password", oldPassword).add(
				"password", newPassword);
		// param travels to post as an extra argument next to the callback.
		NetCall netCall = mHttpManager.post(UrlConst.CHANGE_PASSWORD, body,
				new SubCallback(callback, mDialog), param);
		mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 修改用户的信息
	 */
	public NetCall changeUserInfo(User user, Callback callback) {
		ProgressLoopDlg mDialog = newProgress("正在提交请求...");
		Body body = getUserBody().add("name", user.name).add(
				"subject", user.subject);
		NetCall netCall = mHttpManager.post(UrlConst.CHANGE_USER_INFO, body,
				new SubCallback(callback, mDialog), user);
		mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 绑定客户端
	 */
	public NetCall bindClient(String clientUserId, Callback callback) {
		Body body = getUserBody().add("clientId", clientUserId);
		NetCall netCall = mHttpManager.post(UrlConst.BIND_CLIENT, body, new SubCallback(
				callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 查询班级学生信息
	 */
	public NetCall queryClassStudent(String classId, Callback callback) {
		Body body = getUserBody().add("class_id", classId);
		NetCall netCall = mHttpManager.post(UrlConst.QUERY_CLASS_STUDENT, body,
				new SubCallback(callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 查询所有学生
	 */
	public NetCall queryAllStudent(Callback callback) {
		Body body = getUserBody();
		NetCall netCall = mHttpManager.post(UrlConst.QUERY_ALL_STUDENT, body,
				new SubCallback(callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 发送消息
	 */
	public NetCall sendMessage(String toId, Message message,
			Callback callback, boolean isProgress) {
		ProgressLoopDlg mDialog = null;
		// With isProgress false the dialog stays null, and SubCallback then skips closing it.
		if (isProgress)
			mDialog = newProgress("正在发送...");
		Body body = new Body()
				.add("token", UserUtils.getToken())
				.add("fromId", UserUtils.getUserId())
				.add("toId", toId)
				.add("type", message.type)
				.add("content",
						(message.type == MessageConst.TYPE_TEXT) ? StringUtils.stringToBase64(message.content) : message.content)
				.add("title", message.title)
				.add("style", message.attr)
				.add("param", message.paramInt);
		NetCall netCall = mHttpManager.post(UrlConst.SEND_MESSAGE, body,
				new SubCallback(callback, mDialog), message);
		if (mDialog != null)
			mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}
	
	/**
	 * Sends without a dialog; such a call is neither tied to a dialog nor in mNetCalls, so
	 * dismissing the shared dialog leaves it running.
	 */
	public NetCall sendMessage(String toId, Message message, Callback callback) {
		return sendMessage(toId, message, callback, false);
	}

	/**
	 * 查询消息
	 */
	public NetCall queryMessage(String userId, String classId, Callback callback) {
		// Carries no token; the user id comes from the argument, not from UserUtils.
		Body body = new Body().add("userId", userId).add("class_id",
				classId);
		NetCall netCall = mHttpManager.post(UrlConst.QUERY_MESSAGE, body,
				new SubCallback(callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 通知已收到消息
	 */
	public NetCall notifyMessageReceived(String messageIdList,
			Callback callback) {
		Body body = getUserBody().add("messageId", messageIdList);
		NetCall netCall = mHttpManager.post(UrlConst.NOTIFY_MESSAGE_RECEIVED, body,
				new SubCallback(callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 通知收到文件
	 */
	public NetCall notifyFileReceived(String fileId, Callback callback) {
		Body body = getUserBody().add("fileId", fileId);
		NetCall netCall = mHttpManager.post(UrlConst.NOTIFY_FILE_RECEIVED, body,
				new SubCallback(callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 查看客户端的屏幕图像
	 */
	public NetCall viewScreenImage(String clientUserId, Callback callback) {
		Body body = getUserBody().add("clientId", clientUserId);
		NetCall netCall = mHttpManager.post(UrlConst.VIEW_SCREEN_IMAGE, body,
				new SubCallback(callback));
		// Not added to mNetCalls, so dismissing the shared dialog does not cancel this request.
		netCall.execute();

		return netCall;
	}

	/**
	 * 查询学生的状态
	 */
	public NetCall queryContactState(String classId, Callback callback) {
		Body body = getUserBody().add("class_id", classId);
		NetCall netCall = mHttpManager.post(UrlConst.QUERY_STATE, body,
				new SubCallback(callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 查询老师具有的班级
	 */
	public NetCall queryClassForTeacher(Callback callback) {
		NetCall netCall = mHttpManager.post(UrlConst.QUERY_TEACHER_CLASS, getUserBody(),
				new SubCallback(callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 查询老师所在的年级
	 */
	public NetCall queryGradeForTeacher(Callback callback) {
		NetCall netCall = mHttpManager.post(UrlConst.QUERY_TEACHER_GRADE, getUserBody(),
				new SubCallback(callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 查询班级
	 */
	public NetCall queryClass(String gradeId, Callback callback) {
		Body body = new Body().add("grade_id", gradeId);
		NetCall netCall = mHttpManager.post(UrlConst.QUERY_CLASS, body, new SubCallback(
				callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}

	public NetCall addClass(String classId, Callback callback) {
		ProgressLoopDlg mDialog = newProgress("正在添加班级...");
		Body body = getUserBody().add("class_id", classId);
		NetCall netCall = mHttpManager.post(UrlConst.ADD_CLASS, body, new SubCallback(
				callback, mDialog));
		mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}

	public NetCall deleteClass(String classId, Callback callback) {
		ProgressLoopDlg mDialog = newProgress("正在删除班级...");
		Body body = getUserBody().add("class_id", classId);
		NetCall netCall = mHttpManager.post(UrlConst.DEL_CLASS, body, new SubCallback(
				callback, mDialog));
		mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}

	public NetCall changeClassInfo(String classId, int columnCount,
			Callback callback) {
		ProgressLoopDlg mDialog = newProgress("正在修改班级信息...");
		Body body = getUserBody().add("class_id", classId).add("col",
				columnCount);
		NetCall netCall = mHttpManager.post(UrlConst.UPDATE_CLASS_INFO, body,
				new SubCallback(callback, mDialog));
		mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}

	public NetCall changeStudentSeat(String studentId, int seat,
			Callback callback) {
		ProgressLoopDlg mDialog = newProgress("正在修改...");
		Body body = getUserBody().add("student_id", studentId).add("seat",
				seat);
		NetCall netCall = mHttpManager.post(UrlConst.UPDATE_STUDENT_SEAT, body,
				new SubCallback(callback, mDialog));
		mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}

	public NetCall changeLockScreenSettings(String lockText,
			boolean lockTransparent, Callback callback) {
		ProgressLoopDlg mDialog = newProgress("正在更新锁屏设置...");
		Body body = getUserBody().add("lock_info", lockText)
				.add("transparent", lockTransparent ? "1" : "0");
		NetCall netCall = mHttpManager.post(UrlConst.UPDATE_LOCK_SETTINGS, body,
				new SubCallback(callback, mDialog));
		mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}

	public NetCall lockScreen(String studentIdOrClassId, boolean isLock,
			Callback callback) {
		Body body = getUserBody().add("lock_id", studentIdOrClassId)
				.add("is_lock", isLock ? "1" : "0");
		NetCall netCall = mHttpManager.post(UrlConst.LOCK_SCREEN, body,
				new SubCallback(callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}

	public NetCall queryAccessUrl(Callback callback) {
		ProgressLoopDlg mDialog = newProgress("正在查询...");
		Body body = getUserBody();
		NetCall netCall = mHttpManager.post(UrlConst.QUERY_ACCESS_URL, body,
				new SubCallback(callback, mDialog));
		mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}

	public NetCall deleteAccessUrl(String messageId, Callback callback) {
		ProgressLoopDlg mDialog = newProgress("正在删除...");
		Body body = getUserBody().add("messageId", messageId);
		NetCall netCall = mHttpManager.post(UrlConst.DELETE_ACCESS_URL, body,
				new SubCallback(callback, mDialog));
		mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}

	public NetCall reportFeedback(String msg, Callback callback) {
		ProgressLoopDlg mDialog = newProgress("正在提交反馈请求...");
		// Built from Body(true) with only the user id and text, without the session token.
		Body body = new Body(true).add("userId", UserUtils.getUserId()).add(
				"feedback_content", msg);
		NetCall netCall = mHttpManager.post(UrlConst.REPORT_FEEDBACK, body,
				new SubCallback(callback, mDialog));
		mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 查询学校所有年级
	 */
	public NetCall queryGradeBySchool(String schoolId, Callback callback) {
		Body body = new Body().add("school_id", schoolId);
		NetCall netCall = mHttpManager.post(UrlConst.QUERY_GRADE, body, new SubCallback(
				callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 检查是否能更改学生信息
	 */
	public NetCall checkChangeStudentInfo(String studentId, Callback callback) {
		ProgressLoopDlg mDialog = newProgress("正在提交请求...");
		Body body = getUserBody().add("studentId", studentId);
		NetCall netCall = mHttpManager.post(UrlConst.CHECK_CHANGE_STUDENT_INFO, body,
				new SubCallback(callback, mDialog), studentId);
		mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * 请求验证账号是否可以使用
	 */
	public NetCall checkTeacherLogin(String userCode, Callback callback) {
		ProgressLoopDlg mDialog = newProgress("正在提交请求...");
		Body body = getUserBody().add("user_code", userCode);
		NetCall netCall = mHttpManager.post(UrlConst.CHECK_TEACHER_LOGIN, body,
				new SubCallback(callback, mDialog), userCode);
		mDialog.setNetCall(netCall);
		netCall.execute();

		return netCall;
	}

	/**
	 * Wraps the caller's Callback for one request; its mDialog field shadows the manager's shared
	 * dialog, so the two are closed by separate steps.
	 */
	class SubCallback implements Callback {
		private Callback callback;
		private ProgressLoopDlg mDialog;
		private Object data;

		public SubCallback(Callback callback) {
			this.callback = callback;
		}

		public SubCallback(Callback callback, ProgressLoopDlg mDialog) {
			this.callback = callback;
			this.mDialog = mDialog;
		}

		@Override
		public void onResponse(String url, Call call, Response response,
				Object data) {
			// the reply is handed on first: closing a progress dialog cancels its call; a reply
			// that nobody reads is closed
			if (callback != null)
				callback.onResponse(url, call, response, data);
			else
				response.close();
			// Runs for the reply of any request, not only register's: it closes the shared dialog
			// if one is open, which through onDismiss cancels every call in mNetCalls.
			cancelProgress();
			if (mDialog != null)
				mDialog.cancel();
		}

		@Override
		public void onFailure(String url, Call call, IOException e) {
			// the reply is handed on first: closing a progress dialog cancels its call
			if (callback != null)
				callback.onFailure(url, call, e);
			cancelProgress();
			if (mDialog != null)
				mDialog.cancel();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Null entries are skipped; the list is cleared after the loop so cancelled calls are not
		// cancelled again.
		for (NetCall call : mNetCalls) {
			if (call != null)
				call.cancel();
		}
		mNetCalls.clear();
	}
	
	public NetCall debugQuerySchool(Callback callback) {
		// The package name is a fixed string, not taken from the running app.
		Body body = new Body().add("packageName", "com.fenviro.student101ty");
		NetCall netCall = mHttpManager.post(UrlConst.DEBUG_QUERY_SCHOOL, body, new SubCallback(callback));
		mNetCalls.add(netCall);
		netCall.execute();
		
		return netCall;
	}
	
	public NetCall debugQueryGrade(String schoolId, Callback callback) {
		// Sends the same endpoint and field as queryGradeBySchool.
		Body body = new Body().add("school_id", schoolId);
		NetCall netCall = mHttpManager.post(UrlConst.QUERY_GRADE, body, new SubCallback(
				callback));
		mNetCalls.add(netCall);
		netCall.execute();
		
		return netCall;
	}
	
	public NetCall debugQueryClass(String gradeId, Callback callback) {
		// Sends the same endpoint and field as queryClass.
		Body body = new Body().add("grade_id", gradeId);
		NetCall netCall = mHttpManager.post(UrlConst.QUERY_CLASS, body, new SubCallback(
				callback));
		mNetCalls.add(netCall);
		netCall.execute();

		return netCall;
	}
}
