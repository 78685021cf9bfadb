package com.fenviro.teacher.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.view.KeyEvent;
import android.view.View;

import com.fenviro.teacher.R;
import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.activity.MessageActivity;
import com.fenviro.teacher.config.Config;
import com.fenviro.teacher.consts.MsgType;
import com.fenviro.teacher.net.beans.Result;
import com.fenviro.teacher.net.beans.StudentState;
import com.fenviro.teacher.net.contacts.Contact;
import com.fenviro.teacher.net.contacts.ContactUtils;
import com.fenviro.teacher.net.contacts.classes.ClassUtils;
import com.fenviro.teacher.net.contacts.students.Student;
import com.fenviro.teacher.net.contacts.students.StudentDB;
import com.fenviro.teacher.net.contacts.students.StudentRvwAdapter;
import com.fenviro.teacher.net.contacts.students.StudentUtils;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.HttpManager;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.lan.screen.UDPReceive;
import com.fenviro.teacher.net.message.MessageDB;
import com.fenviro.teacher.net.message.MessageReceiver;
import com.fenviro.teacher.net.message.MessageUtils;
import com.fenviro.teacher.ui.UIUtils;
import com.fenviro.teacher.util.Controller;
import com.fenviro.teacher.util.ImageUtils;
import com.fenviro.teacher.util.SeatUtils;
import com.fenviro.teacher.util.ShowUtils;
import com.fenviro.teacher.util.TxUtils;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Shows the current class's students, as a seat grid or a list, from the shared
 * StudentDB.mStudentList. Students are loaded from the server; LAN presence comes from the
 * student datagrams on UDP 16396.
 */
public class StudentFragment extends BaseFragment implements XRecyclerView.LoadingListener,
		StudentRvwAdapter.OnItemClickListener, MessageReceiver.OnReceiveListener,
		UDPReceive.OnUDPReceiveListener, MainActivity.OnKeyEventListener {

	private XRecyclerView rv_students;

	private StudentRvwAdapter mStudentRvwAdapter;

	private MessageReceiver mMessageReceiver;

	private UserManager manager;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_student;
	}

	@Override
	protected void initView(View view, Bundle bundle) {
		rv_students = (XRecyclerView) $(R.id.rv_students);

		UIUtils.initXRecyclerView(rv_students);
		rv_students.setLoadingListener(this);

		updateListLayout();
	}

	/**
	 * Students are first loaded when ClassFragment has chosen the current class and calls
	 * MainActivity.updateStudent, which lands in updateList.
	 */
	@Override
	protected void initData(View view) {
		manager = new UserManager(mActivity);
		// The adapter is built on the shared list itself, so it is always changed in place.
		mStudentRvwAdapter = new StudentRvwAdapter(mActivity, StudentDB.mStudentList, Config.studentViewMode);
		rv_students.setAdapter(mStudentRvwAdapter);
		mStudentRvwAdapter.setOnItemClickListener(this);
		initReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Messages read in MessageActivity clear their badges on return.
		updateMessageCount();
		refreshList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MessageUtils.unregisterMessageReceiver(mActivity, mMessageReceiver);
	}

	private void initReceiver() {
		mMessageReceiver = new MessageReceiver();
		mMessageReceiver.setOnReceiveListener(this);
		MessageUtils.registerMessageReceiver(mActivity, mMessageReceiver);
	}

	/**
	 * The seat grid has as many columns as the class has seats in a row; the list comes from
	 * UIUtils. setListLayout runs in grid mode too, because it removes the list divider.
	 */
	public void updateListLayout() {
		UIUtils.setListLayout(mActivity, rv_students, Config.studentViewMode, 100);
		if (Config.studentViewMode == StudentRvwAdapter.MODE_SEAT) {
			rv_students.setLayoutManager(new GridLayoutManager(mActivity, ClassUtils.getColumnCount()));
		}
	}

	public void updateLayout() {
		mStudentRvwAdapter.setViewMode(Config.studentViewMode);
		updateListLayout();
		refreshList();
	}

	/**
	 * Starts the XRecyclerView refresh, whose onRefresh callback runs queryStudent.
	 */
	public void refreshStudent() {
		rv_students.refresh();
	}

	@Override
	public void onRefresh() {
		queryStudent();
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * The current class changed: its students replace the old ones.
	 */
	public void viewStudentList() {
		StudentDB.mStudentList.clear();
		refreshList();
		mMainActivity.updatePage();
		updateList();
	}

	/**
	 * Reloads the current class, whose column count may have changed.
	 */
	public void updateList() {
		updateListLayout();
		refreshStudent();
	}

	/**
	 * The current class was deleted, so no class is current any more.
	 */
	public void clearStudent() {
		ClassUtils.clearCurrentClassInfo();
		StudentDB.mStudentList.clear();
		mStudentRvwAdapter.cancelSelectedItem();
		refreshList();
		mMainActivity.updatePage();
	}

	private void queryStudent() {
		final String classId = ClassUtils.getCurrentClassId();
		manager.queryClassStudent(classId, new Callback() {

			@Override
			public void onResponse(String url, Call call, Response response, Object param) {
				if (response.isSuccessful()) {
					final Result result = JsonParse.parseStudent(response);
					// UI changes are posted to mHandler so they run on the main thread, not on the
					// network callback thread.
					mHandler.post(new Runnable() {

						@Override
						@SuppressWarnings("unchecked")
						public void run() {
							rv_students.refreshComplete();
							// a reply for a class that is no longer current comes too late
							if (!ClassUtils.isCurrentClassId(classId)) {
								return;
							}
							updateStudent((List<Student>) result.data);
							refreshList();
							mMainActivity.updatePage();
							viewScreenImage();
						}
					});
				} else {
					cancelRefresh();
				}
			}

			@Override
			public void onFailure(String url, Call call, IOException e) {
				cancelRefresh();
			}
		});
	}

	/**
	 * Refills the shared list in place with the students padded to whole rows of seats. A student
	 * already in the list keeps its LAN state and screen until its next datagram or screen.
	 */
	private void updateStudent(List<Student> list) {
		for (Student student : list) {
			Student oldStudent = findStudentByUserId(student.userId);
			if (oldStudent != null) {
				student.ip = oldStudent.ip;
				student.isLanOnline = oldStudent.isLanOnline;
				student.mScreenBitmap = oldStudent.mScreenBitmap;
			}
		}
		List<Student> students = StudentUtils.makeStudentList(list);
		StudentDB.mStudentList.clear();
		StudentDB.mStudentList.addAll(students);
		mStudentRvwAdapter.cancelSelectedItem();
		updateMessageCount();
	}

	private Student findStudentByUserId(String userId) {
		Student ret = null;
		for (Student student : StudentDB.mStudentList) {
			if (!student.isNull && TxUtils.equalsValue(student.userId, userId)) {
				ret = student;
				break;
			}
		}
		return ret;
	}

	private void cancelRefresh() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				rv_students.refreshComplete();
			}
		});
	}

	public void refreshList() {
		if (mStudentRvwAdapter != null) {
			mStudentRvwAdapter.notifyDataSetChanged();
		}
	}

	private void updateMessageCount() {
		for (Student student : StudentDB.mStudentList) {
			if (!student.isNull) {
				student.msgCount = MessageDB.getNewMessageCount(student.userId);
			}
		}
	}

	/**
	 * Asks the server for the students' screens; NetworkService broadcasts action_new_screen when
	 * they are ready.
	 */
	private void viewScreenImage() {
		for (Student student : StudentDB.mStudentList) {
			if (!student.isNull) {
				manager.viewScreenImage(student.userId, null);
			}
		}
	}

	/**
	 * Only LAN-online students show their screen, so only theirs are fetched.
	 */
	private void downloadScreen() {
		for (Student student : StudentDB.mStudentList) {
			if (!student.isNull && student.isLanOnline) {
				HttpManager.getInstance().downloadScreen(student.userId, mScreenCallback, student);
			}
		}
	}

	/**
	 * data is the Student the screen belongs to. A reply that is not an image keeps the old
	 * screen.
	 */
	private Callback mScreenCallback = new Callback() {

		@Override
		public void onResponse(String url, Call call, Response response, Object data) {
			if (response.isSuccessful()) {
				final Student student = (Student) data;
				byte[] bytes = null;
				try {
					bytes = response.body().bytes();
				} catch (IOException e) {
					e.printStackTrace();
				}
				final Bitmap bitmap = ImageUtils.byteToBitmap(bytes);
				if (bitmap != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							student.mScreenBitmap = bitmap;
							refreshList();
						}
					});
				}
			}
		}

		@Override
		public void onFailure(String url, Call call, IOException e) {
		}
	};

	/**
	 * Reads the online state, lock state and battery of the class's students from the server.
	 */
	private void queryState() {
		manager.queryContactState(ClassUtils.getCurrentClassId(), new Callback() {

			@Override
			public void onResponse(String url, Call call, Response response, Object param) {
				if (response.isSuccessful()) {
					final Result result = JsonParse.parseState(response);
					mHandler.post(new Runnable() {

						@Override
						@SuppressWarnings("unchecked")
						public void run() {
							updateState((Map<String, StudentState>) result.data);
							refreshList();
							mMainActivity.updatePage();
						}
					});
				}
			}

			@Override
			public void onFailure(String url, Call call, IOException e) {
			}
		});
	}

	private void updateState(Map<String, StudentState> states) {
		for (Student student : StudentDB.mStudentList) {
			StudentState state = states.get(student.userId);
			if (!student.isNull && state != null) {
				student.isWanOnline = state.isOnline;
				student.lockState = state.lockState;
				student.isLock = state.lockState != 0;
				student.battery = state.battery;
			}
		}
	}

	@Override
	public void onReceive(Intent intent, String action) {
		// Broadcasts that arrive while the activity is finishing are ignored.
		if (mActivity.isFinishing()) {
			return;
		}
		if (action != null && action.equals("action_new_message")) {
			updateMessageCount();
			refreshList();
		} else if (action != null && action.equals("action_lock_screen")) {
			// Controller.lockClass has flipped Config.isLockScr and told the server.
			Controller.lockAll();
			queryState();
		} else if (action != null && action.equals("action_new_screen")) {
			downloadScreen();
		}
	}

	/**
	 * Called on the UDPReceive thread. A student announces itself with "user_id:" and its user id.
	 */
	@Override
	public void onUDPReceive(final String host, String msg) {
		if (msg.startsWith(MsgType.TYPE_USER_ID)) {
			final String userId = msg.substring(MsgType.TYPE_USER_ID.length()).trim();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					updateLanOnline(host, userId);
				}
			});
		}
	}

	/**
	 * Students repeat their datagram, so the list is refreshed only when something changed.
	 */
	private void updateLanOnline(String ip, String userId) {
		Student student = findStudentByUserId(userId);
		if (student != null && (!student.isLanOnline || !TxUtils.equalsValue(student.ip, ip))) {
			student.ip = ip;
			student.isLanOnline = true;
			refreshList();
			mMainActivity.updatePage();
		}
	}

	@Override
	public void onItemClick(View view, int position) {
		// In MODE_SELECT the adapter has already toggled the student.
		if (mStudentRvwAdapter.getMode() == StudentRvwAdapter.MODE_SEAT) {
			adjustSeat(position);
		}
	}

	/**
	 * The first tap picks a student, the second tap picks the seat it moves to. A student already
	 * on that seat moves to the first one's seat. Tapping the picked student again drops it.
	 */
	private void adjustSeat(int position) {
		int selectedId = mStudentRvwAdapter.getSelectedItemId();
		if (selectedId == StudentRvwAdapter.NO_SELECTED) {
			if (!StudentDB.mStudentList.get(position).isNull) {
				mStudentRvwAdapter.setSelectedItemId(position);
			}
		} else {
			if (selectedId != position) {
				swapSeat(selectedId, position);
			}
			mStudentRvwAdapter.cancelSelectedItem();
		}
		refreshList();
	}

	private void swapSeat(int from, int to) {
		Student fromStudent = StudentDB.mStudentList.get(from);
		Student toStudent = StudentDB.mStudentList.get(to);
		StudentDB.mStudentList.set(to, fromStudent);
		StudentDB.mStudentList.set(from, toStudent);
		changeSeat(fromStudent, to);
		if (!toStudent.isNull) {
			changeSeat(toStudent, from);
		}
	}

	/**
	 * seat is the list index; the server counts seats from 1. On failure the list is reloaded
	 * from the server.
	 */
	private void changeSeat(Student student, int seat) {
		student.seat = seat;
		manager.changeStudentSeat(student.userId, seat + 1, new Callback() {

			@Override
			public void onResponse(String url, Call call, Response response, Object param) {
				final int result = JsonParse.parseResult(response);
				if (result != UrlConst.STATUS_SUCCESS) {
					seatFailure();
				}
			}

			@Override
			public void onFailure(String url, Call call, IOException e) {
				seatFailure();
			}
		});
	}

	private void seatFailure() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				ShowUtils.msgBox("修改失败");
				refreshStudent();
			}
		});
	}

	/**
	 * Group message to the selected students, or to all of them when none is selected. A Student
	 * holds a Socket and a Bitmap, so plain Contacts go into the Intent.
	 */
	public void viewMessage() {
		List<Contact> contacts = new ArrayList<Contact>();
		for (Student student : StudentDB.mStudentList) {
			if (!student.isNull && student.isSelected) {
				contacts.add(makeContact(student));
			}
		}
		boolean isAll = contacts.size() == 0;
		if (isAll) {
			for (Student student : StudentDB.mStudentList) {
				if (!student.isNull) {
					contacts.add(makeContact(student));
				}
			}
		}
		Intent intent = ContactUtils.getContactMessageIntent(mActivity, isAll, contacts, MessageActivity.class);
		startActivity(intent);
	}

	private Contact makeContact(Student student) {
		return new Contact(ContactUtils.getContactTypeByUserId(student.userId), student.userId,
				student.userName, student.name, student.sex);
	}

	/**
	 * 0 normal, 1 seat adjustment, 2 multi-select (StudentRvwAdapter.MODE_*).
	 */
	public int getMode() {
		return mStudentRvwAdapter.getMode();
	}

	/**
	 * Any mode change drops the picked seat and the selected students.
	 */
	public void setMode(int mode) {
		mStudentRvwAdapter.cancelSelectedItem();
		mStudentRvwAdapter.cancelSelected(true);
		mStudentRvwAdapter.setMode(mode);
	}

	public void changeSelectMode() {
		if (getMode() == StudentRvwAdapter.MODE_SELECT) {
			setMode(StudentRvwAdapter.MODE_NORMAL);
		} else {
			setMode(StudentRvwAdapter.MODE_SELECT);
		}
	}

	public void changeSeatMode() {
		if (getMode() == StudentRvwAdapter.MODE_SEAT) {
			setMode(StudentRvwAdapter.MODE_NORMAL);
		} else {
			setMode(StudentRvwAdapter.MODE_SEAT);
		}
	}

	/**
	 * Back leaves seat adjustment or multi-select; otherwise MainActivity handles the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && getMode() != StudentRvwAdapter.MODE_NORMAL) {
			setMode(StudentRvwAdapter.MODE_NORMAL);
			return true;
		}
		return false;
	}

	/**
	 * Counts occupied seats only. Called before the view exists, so it reads only the list.
	 */
	public int getStudentCount() {
		return SeatUtils.getStudentCount();
	}

	public int getOnlineStudentCount() {
		int count = 0;
		for (Student student : StudentDB.mStudentList) {
			if (!student.isNull && (student.isLanOnline || student.isWanOnline)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the student that is syncing with the PC at ip, or null if none is.
	 */
	public Student hasStudentSyncPC(String ip) {
		Student ret = null;
		for (Student student : StudentDB.mStudentList) {
			if (!student.isNull && student.isSyncPC && TxUtils.equalsValue(student.syncIP, ip)) {
				ret = student;
				break;
			}
		}
		return ret;
	}

	/**
	 * Created with the fragment on the main thread, so posted Runnables run there.
	 */
	private Handler mHandler = new Handler();
}
