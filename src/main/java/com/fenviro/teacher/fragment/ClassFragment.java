/*
 * Shows the teacher's classes in a pull-to-refresh list and runs the loads that depend on them. A
 * refresh first queries the class list and then the student contacts. Each query retries after a
 * ten-second sleep until it succeeds. Results are applied through runnables posted to mHandler:
 * they fill mClassList and the shared ContactUtils.mContactMap, pick the current class, and tell
 * the main activity to update its student, session and network state. Tapping a class stores it in
 * mClassInfo and sets the adapter position; the context menu, column dialog and delete flow read
 * both later and report changes through OnClassCallbackListener.
 */
package com.fenviro.teacher.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.fenviro.teacher.R;
import com.fenviro.teacher.config.Config;
import com.fenviro.teacher.consts.UIConst;
import com.fenviro.teacher.net.beans.UClassInfo;
import com.fenviro.teacher.net.contacts.Contact;
import com.fenviro.teacher.net.contacts.ContactUtils;
import com.fenviro.teacher.net.contacts.classes.ClassRvwAdapter;
import com.fenviro.teacher.net.contacts.classes.ClassUtils;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.message.MessageReceiver;
import com.fenviro.teacher.net.message.MessageUtils;
import com.fenviro.teacher.ui.ClassSettingsDlg;
import com.fenviro.teacher.ui.UIUtils;
import com.fenviro.teacher.ui.dao.OnItemClickListener;
import com.fenviro.teacher.ui.dao.OnItemLongClickListener;
import com.fenviro.teacher.ui.menu.CustomContextMenu;
import com.fenviro.teacher.ui.menu.CustomMenuItem;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.ShowUtils;
import com.fenviro.teacher.util.TxUtils;
import com.fenviro.teacher.util.Utils;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class ClassFragment extends BaseFragment implements XRecyclerView.LoadingListener, View.OnClickListener,
		OnItemClickListener, OnItemLongClickListener, MessageReceiver.OnReceiveListener,
		CustomContextMenu.OnContextMenuClickListener, Callback {

	/**
	 * Delay in milliseconds (10 s) that a failed class or student query sleeps before it resends
	 * itself.
	 */
	private static final int QUERY_BASE_TIME = 10 * 1000;

	private XRecyclerView rv_classes;

	/**
	 * Passed to ClassRvwAdapter in initData. updateClassInfo clears and refills this same instance
	 * rather than replacing it.
	 */
	public List<UClassInfo> mClassList = new ArrayList<UClassInfo>();

	private Button bn_add_class;
	/**
	 * Class last tapped in the list. onItemClick sets it, the context-menu actions and
	 * updateDeleteClass read it, and a successful delete clears it.
	 */
	private UClassInfo mClassInfo;

	private ClassRvwAdapter mClassRvwAdapter;

	private ClassSettingsDlg mClassSettingsDlg;

	private MessageReceiver mMessageReceiver;

	private boolean test;

	private UserManager manager;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_class;
	}

	@Override
	protected void initView(View view, Bundle bundle) {
		rv_classes = (XRecyclerView) $(R.id.rv_classes);
		bn_add_class = (Button) $(R.id.bn_add_class);
		bn_add_class.setOnClickListener(this);

		initListView();
	}

	/**
	 * The manager is assigned before refreshClass because queryClassInfo, reached through the
	 * refresh callback, uses it.
	 */
	@Override
	protected void initData(View view) {
		manager = new UserManager(mActivity);
		mClassRvwAdapter = new ClassRvwAdapter(mActivity, mClassList, Config.classViewMode);
		rv_classes.setAdapter(mClassRvwAdapter);
		mClassRvwAdapter.setOnItemClickListener(this);
		mClassRvwAdapter.setOnItemLongClickListener(this);
		refreshClass();
	}

	/**
	 * Starts the list's pull-to-refresh, which the loading listener turns into onRefresh and so
	 * queryClassInfo; use this to reload classes from outside.
	 */
	public void refreshClass() {
		rv_classes.refresh();
	}

	@Override
	public void onRefresh() {
		queryClassInfo();
	}

	/**
	 * Load-more does nothing; onRefresh loads the whole class list at once.
	 */
	@Override
	public void onLoadMore() {
	}

	private void initListView() {
		UIUtils.initXRecyclerView(rv_classes);
		rv_classes.setLoadingListener(this);

		// This registration is undone in onDestroy.
		registerForContextMenu(rv_classes);

		updateListLayout();
	}

	@Override
	public void onResume() {
		super.onResume();
	};

	/**
	 * First stage of a refresh: fetches the teacher's classes and then, inside the posted
	 * runnable, calls updateContact, so the student query starts only after the class list is in
	 * place. If parsing returns null, the old list stays but the contact stage still runs. On a
	 * non-success status or an IOException, the same callback is resent after QUERY_BASE_TIME,
	 * with no retry limit.
	 */
	private void queryClassInfo() {
		manager.queryClassForTeacher(new Callback() {

			@Override
			public void onResponse(String url, Call call, Response response, Object param) {
				if (response.isSuccessful()) {
					final List<UClassInfo> list = JsonParse.parseClassForTeacher(response);
					// Parsing happens in the callback; the list and adapter are only touched
					// inside the runnable posted to mHandler.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (list != null) {
								updateClassInfo(list);
								refreshList();
							}
							updateContact();
						}
					});

				} else {
					// Retry after a delay until the query succeeds
					Utils.sleep(QUERY_BASE_TIME);
					// Passing this reuses the same anonymous callback, so a later success follows
					// the normal path.
					manager.queryClassForTeacher(this);
				}
			}

			@Override
			public void onFailure(String url, Call call, IOException e) {
				Utils.sleep(QUERY_BASE_TIME);
				manager.queryClassForTeacher(this);
			}
		});
	}

	/**
	 * Second stage: loads all students, then, on mHandler, rebuilds the contact map before it ends
	 * the refresh spinner, updates the add button and list, and picks the current class. That
	 * order means initStudent runs with the new contact map. Failures retry the same way
	 * queryClassInfo does.
	 */
	private void updateContact() {
		manager.queryAllStudent(new Callback() {

			@Override
			public void onResponse(String url, Call call, Response response, Object param) {
				if (response.isSuccessful()) {
					final Map<String, Contact> map = JsonParse.parseAllContact(response);
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// Clearing drops contacts that are no longer returned; putting system
							// contacts first lets server entries replace them on duplicate keys.
							ContactUtils.mContactMap.clear();
							ContactUtils.mContactMap.putAll(ContactUtils.getSystemContacts());
							ContactUtils.mContactMap.putAll(map);
							rv_classes.refreshComplete();
							updateClassState();
							refreshList();
							initStudent();
						}
					});

				} else {
					Utils.sleep(QUERY_BASE_TIME);
					manager.queryAllStudent(this);
				}
			}

			@Override
			public void onFailure(String url, Call call, IOException e) {
				Utils.sleep(QUERY_BASE_TIME);
				manager.queryAllStudent(this);
			}
		});
	}

	/**
	 * The add-class button shows only when there are no classes; INVISIBLE keeps its layout space
	 * otherwise. The main activity then refreshes its page.
	 */
	private void updateClassState() {
		if (mClassList.size() == 0) {
			bn_add_class.setVisibility(View.VISIBLE);

		} else {
			bn_add_class.setVisibility(View.INVISIBLE);
		}
		mMainActivity.updatePage();
	}

	/**
	 * Keeps the selected class if its classId, taken from Config.mClassInfo, is still in the
	 * reloaded list; otherwise sets an empty UClassInfo as current. For example, if that class is
	 * gone from the server's reply, nothing matches and the current class becomes empty. The main
	 * activity then reloads students and sessions and starts its network service.
	 */
	private void initStudent() {
		UClassInfo hasClassInfo = null;
		for(UClassInfo info : mClassList) {
			if(TxUtils.equalsValue(info.uClass.classId, Config.mClassInfo.uClass.classId)) {
				hasClassInfo = info;
				break;
			}
		}
		if(hasClassInfo != null) {
			ClassUtils.setCurrentClassInfo(hasClassInfo);
			
		}else{
			ClassUtils.setCurrentClassInfo(new UClassInfo());
		}
		mMainActivity.updateStudent();
		mMainActivity.updateSession();
		mMainActivity.runNetworkService();
	}

	private void initReceiver() {
		mMessageReceiver = new MessageReceiver();
		mMessageReceiver.setOnReceiveListener(this);
		MessageUtils.registerMessageReceiver(mActivity, mMessageReceiver);
	}

	/**
	 * Replaces the contents in place; null leaves the list empty. Call refreshList afterwards so
	 * the adapter shows the change.
	 */
	public void updateClassInfo(List<UClassInfo> list) {
		mClassList.clear();
		if(list != null) {
			mClassList.addAll(list);
		}
	}
	
	private void cancelRefresh() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				rv_classes.refreshComplete();
			}
		});
	}
	
	public void refreshList() {
		if (mClassRvwAdapter != null) {
			mClassRvwAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Notifies one row only when the position is inside the adapter's count; any exception from
	 * the adapter is logged and swallowed.
	 */
	public void refreshItem(int position) {
		try {
			if (mClassRvwAdapter != null && position >= 0 && position < mClassRvwAdapter.getItemCount()) {
				mClassRvwAdapter.notifyItemChanged(position);
			}
			
		}catch (Throwable e) {
			Dbg.error("refreshItem", e);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bn_add_class:
			mMainActivity.addClass();
			break;

		default:
			break;
		}
	}

	/**
	 * Opens the column-count dialog for info. A chosen value is sent to the server. Only a success
	 * status updates the local colCount, and the listener hears of it only when this is the
	 * current class, with the adapter's selected position. Any other status, or an I/O error,
	 * shows a failure message box.
	 */
	private void showSetClassSettingsDlg(final UClassInfo info) {
		mClassSettingsDlg = new ClassSettingsDlg(mActivity, info);
		mClassSettingsDlg.setOnClassInfoChangedListener(new ClassSettingsDlg.OnClassInfoChangedListener() {

			@Override
			public void onClassInfoChanged(final int columns) {
				manager.changeClassInfo(info.uClass.classId, columns, new Callback() {
					
					@Override
					public void onResponse(String url, Call call, Response response, Object param) {
						// Responses for cancelled calls are dropped, so no UI work runs for them.
						if(!call.isCanceled()) {
							final int result = JsonParse.parseResult(response);
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									if(result == UrlConst.STATUS_SUCCESS) {
										info.uClass.colCount = columns;
										if(ClassUtils.isCurrentClassId(info.uClass.classId)) {
											if(onClassCallbackListener != null) {
												onClassCallbackListener.onChangeInfo(info, info.uClass.classId, mClassRvwAdapter.getPosition());
											}
										}
									}else {
										ShowUtils.msgBox("修改失败");
									}
								}
							});
						}
					}
					
					@Override
					public void onFailure(String url, Call call, IOException e) {
						if(!call.isCanceled()) {
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									ShowUtils.msgBox("修改失败");
								}
							});
						}
					}
				});
			}
		});
		mClassSettingsDlg.show();
	}
	
	/**
	 * Both outcomes go through resultUI; an I/O failure is mapped to STATUS_ERROR so it shows the
	 * failure box.
	 */
	private void delClass(String classId) {
		manager.deleteClass(classId, new Callback() {
			
			@Override
			public void onResponse(String url, Call call, Response response, Object param) {
				int result = JsonParse.parseResult(response);
				resultUI(call, result);
			}
			
			@Override
			public void onFailure(String url, Call call, IOException e) {
				resultUI(call, UrlConst.STATUS_ERROR);
			}
		});
	}
	
	/**
	 * Skips cancelled calls. Otherwise, on mHandler, it either removes the row or shows a failure
	 * box.
	 */
	private void resultUI(final Call call, final int result) {
		if(!call.isCanceled()) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if(result == UrlConst.STATUS_SUCCESS) {
						updateDeleteClass();
					}else {
						ShowUtils.msgBox("删除失败");
					}
				}
			});
		}
	}
	
	/**
	 * Removes the row at the adapter's selected position, which onItemClick set together with
	 * mClassInfo. mClassInfo is copied before it is cleared, so the listener still gets the
	 * deleted class's data and id. Positions outside the list are ignored. For example, with three
	 * classes and position 1 selected, the list shrinks to two and onDeleteClass receives position
	 * 1.
	 */
	private void updateDeleteClass() {
		int position = mClassRvwAdapter.getPosition();
		if(position >= 0 && position < mClassList.size()) {
			UClassInfo info = new UClassInfo();
			ClassUtils.copyClassInfo(mClassInfo, info);
			mClassList.remove(position);
			mClassInfo = null;
			updateClassState();
			refreshList();
			if(onClassCallbackListener != null) {
				onClassCallbackListener.onDeleteClass(info, info.uClass.classId, position);
			}
		}
	}
	
	private String getClassId() {
		return mClassInfo.uClass.classId;
	}

	@Override
	public void onItemLongClick(Object param, View itemView, int position) {
	}

	public void updateListLayout() {
		UIUtils.setListLayout(mActivity, rv_classes, Config.classViewMode, 140);
	}

	/**
	 * Any configuration change, such as rotation, reapplies the list layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateListLayout();
	}

	public void updateViewMode() {
		mClassRvwAdapter.setViewMode(Config.classViewMode);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterForContextMenu(rv_classes);
	}

	/**
	 * A plain tap selects the class. It records mClassInfo and the adapter position, which the
	 * menu actions and updateDeleteClass rely on, then opens the menu.
	 */
	@Override
	public void onItemClick(Object param, View itemView, int position) {
		UClassInfo info = mClassList.get(position);
		if(info != null) {
			mClassInfo = mClassList.get(position);
			mClassRvwAdapter.setPosition(position);
			showContextMenu(itemView);
		}
	}

	/**
	 * Items are added in the order view students, set columns, delete. onContextMenuClick switches
	 * on that index, so reordering here must be mirrored there.
	 */
	private void showContextMenu(View itemView) {
		CustomContextMenu mContextMenu = new CustomContextMenu(mActivity);
		mContextMenu.setMenuIconVisible(true);
		mContextMenu.setMenuIconColor(UIConst.CONTEXT_MENU_COLOR);
		mContextMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_context_menu_view_student, "查看学生", ""));
		mContextMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_context_menu_change_column, "设置列数", ""));
		mContextMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_context_menu_delete_default, "删除班级", ""));

		mContextMenu.setOnContextMenuClickListener(this);
		mContextMenu.show(itemView);
	}

	/**
	 * position is the menu index, not a list position, and is passed as-is to onViewStudent.
	 */
	@Override
	public void onContextMenuClick(View itemView, int position, CustomMenuItem menuItem) {
		if (mClassInfo == null) {
			return;
		}

		switch (position) {
		case 0:
			if(onClassCallbackListener != null) {
				onClassCallbackListener.onViewStudent(mClassInfo, mClassInfo.uClass.classId, position);
			}
			break;
			
		case 1:
			showSetClassSettingsDlg(mClassInfo);
			break;

		case 2:
			showDeleteClassDlg(mClassInfo.uClass.classId);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Deletion runs only on the positive button; the negative button just closes the dialog.
	 */
	private void showDeleteClassDlg(final String classId) {
		new AlertDialog.Builder(mActivity).setMessage("是否删除？").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				delClass(classId);
			}
		}).setNegativeButton(R.string.no, null).create().show();
	}
	
	/**
	 * Optional; every call site checks it for null.
	 */
	private OnClassCallbackListener onClassCallbackListener;

	public void setOnClassCallbackListener(OnClassCallbackListener onClassCallbackListener) {
		this.onClassCallbackListener = onClassCallbackListener;
	}

	public interface OnClassCallbackListener {
		public void onViewStudent(UClassInfo info, String classId, int position);
		public void onDeleteClass(UClassInfo info, String classId, int position);
		public void onChangeInfo(UClassInfo info, String classId, int position);
	}

	@Override
	public void onReceive(Intent intent, String action) {
		if(mActivity.isFinishing()) {
			return;
		}
		if (action != null && action.equals("action_new_message")) {
			updateMessageCount();
			refreshList();
		}
	}
	
	private void updateMessageCount() {
	}

	@Override
	public void onResponse(String url, Call call, Response response, Object param) {
	}

	@Override
	public void onFailure(String url, Call call, IOException e) {
	}

	public int getItemCount() {
		return TxUtils.sizeof(mClassList);
	}

	/**
	 * Call after Config.classViewMode changes so the adapter mode, the layout and the drawn rows
	 * agree.
	 */
	public void updateLayout() {
		updateViewMode();
		updateListLayout();
		refreshList();
	}

	/**
	 * Runnables posted here run on the looper of the thread that constructs the fragment. Network
	 * results update the list, the contact map and the dialogs through it. handleMessage defines
	 * no message codes.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			default:
				break;
			}
		};
	};

}
