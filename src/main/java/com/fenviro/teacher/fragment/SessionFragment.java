/*
 * Lists chat sessions, one per user, loaded from SessionDB and ordered by newest message, and
 * opens the message screen for a tapped one. The list is rebuilt from the database on every
 * resume. A registered MessageReceiver adds sessions for senders that have none when a new-message
 * broadcast arrives. A long press stores the session in mCurrentSession for the context menu,
 * whose delete actions remove sessions from both the database and the list. Each path that changes
 * the list calls mMainActivity.updatePage.
 */
package com.fenviro.teacher.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenviro.teacher.R;
import com.fenviro.teacher.activity.MessageActivity;
import com.fenviro.teacher.config.Config;
import com.fenviro.teacher.consts.UIConst;
import com.fenviro.teacher.net.contacts.Contact;
import com.fenviro.teacher.net.contacts.ContactUtils;
import com.fenviro.teacher.net.contacts.sessions.Session;
import com.fenviro.teacher.net.contacts.sessions.SessionDB;
import com.fenviro.teacher.net.contacts.sessions.SessionMessage;
import com.fenviro.teacher.net.contacts.sessions.SessionRvwAdapter;
import com.fenviro.teacher.net.message.MessageDB;
import com.fenviro.teacher.net.message.MessageReceiver;
import com.fenviro.teacher.net.message.MessageRecorder;
import com.fenviro.teacher.net.message.MessageUtils;
import com.fenviro.teacher.ui.UIUtils;
import com.fenviro.teacher.ui.dao.OnItemClickListener;
import com.fenviro.teacher.ui.dao.OnItemLongClickListener;
import com.fenviro.teacher.ui.menu.CustomContextMenu;
import com.fenviro.teacher.ui.menu.CustomMenuItem;
import com.fenviro.teacher.util.TxUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SessionFragment extends BaseFragment implements OnItemClickListener, OnItemLongClickListener, MessageReceiver.OnReceiveListener, CustomContextMenu.OnContextMenuClickListener {
	
	private RecyclerView rv_sessions;

	/**
	 * A LinkedList, so newSession can insert at the head. The adapter is given this same instance,
	 * which is refilled in place and never replaced.
	 */
	private List<Session> mSessionList = new LinkedList<Session>();
	
	/**
	 * Set by onItemLongClick and used by the single-delete menu action.
	 */
	private Session mCurrentSession;
	
	private SessionRvwAdapter mSessionRvwAdapter;

	private MessageReceiver mMessageReceiver;

	@Override
	protected void initView(View view, Bundle bundle) {
		rv_sessions = (RecyclerView) $(R.id.rv_sessions);

		updateListLayout();
	}

	public void updateListLayout() {
		UIUtils.setListLayout(mActivity, rv_sessions, Config.sessionViewMode, 100);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateListLayout();
	}

	/**
	 * The receiver and context-menu registrations made here are both undone in onDestroy.
	 */
	@Override
	protected void initData(View view) {
		mSessionRvwAdapter = new SessionRvwAdapter(mActivity, mSessionList, Config.sessionViewMode);
		rv_sessions.setAdapter(mSessionRvwAdapter);
		mSessionRvwAdapter.setOnItemClickListener(this);
		mSessionRvwAdapter.setOnItemLongClickListener(this);
		initReceiver();
		registerForContextMenu(rv_sessions);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterForContextMenu(rv_sessions);
		MessageUtils.unregisterMessageReceiver(mActivity, mMessageReceiver);
	}
	
	private void initReceiver() {
		mMessageReceiver = new MessageReceiver();
		mMessageReceiver.setOnReceiveListener(this);
		MessageUtils.registerMessageReceiver(mActivity, mMessageReceiver);
	}

	/**
	 * Reloads from SessionDB and sorts, but does not notify the adapter; updateList pairs it with
	 * refreshList.
	 */
	private void updateSession() {
		mSessionList.clear();
		List<Session> list = SessionDB.getAllSessions();
		if(list != null) {
			mSessionList.addAll(list);
		}
		sortSession();
		mMainActivity.updatePage();
	}

	public void refreshList() {
		if (mSessionRvwAdapter != null) {
			mSessionRvwAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_session;
	}

	/**
	 * Builds a one-element contact list for the tapped session and starts MessageActivity with it.
	 * The name shown prefers the contact's non-empty name over the stored session name; userName
	 * stays empty when the user is not in the contact map.
	 */
	@Override
	public void onItemClick(Object param, View itemView, int position) {
		Session mSession = mSessionList.get(position);
		if(mSession != null){
			List<Contact> contacts = new ArrayList<Contact>();
			int type = ContactUtils.getContactTypeByUserId(mSession.userId);
			Contact contact = ContactUtils.findContactByUserId(mSession.userId);
			String userName = "";
			String name = mSession.name;
			if(contact != null) {
				userName = contact.userName;
				if(TxUtils.has(contact.name)) {
					name = contact.name;
				}
			}
			contacts.add(new Contact(type, mSession.userId, userName, name));
			Intent intent = ContactUtils.getContactMessageIntent(mActivity, false, contacts, MessageActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onItemLongClick(Object param, View itemView, int position) {
		// Negative positions are ignored; a valid one becomes the target of the menu.
		if(position >= 0){
			mCurrentSession = mSessionList.get(position);
			showContextMenu(itemView);
		}
	}
	
	/**
	 * "Delete all" is offered only when more than one session exists, so index 1 in
	 * onContextMenuClick can only mean delete all.
	 */
	private void showContextMenu(View itemView) {
		CustomContextMenu mContextMenu = new CustomContextMenu(mActivity);
		mContextMenu.setMenuIconVisible(true);
		mContextMenu.setMenuIconColor(UIConst.CONTEXT_MENU_COLOR);
		mContextMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_context_menu_delete_default, "删除会话", ""));
		if(TxUtils.sizeof(mSessionList) > 1) {
			mContextMenu.addMenuItem(new CustomMenuItem(R.drawable.ic_context_menu_delete_all, "删除所有", ""));
		}

		mContextMenu.setOnContextMenuClickListener(this);
		mContextMenu.show(itemView);
	}

	@Override
	public void onContextMenuClick(View itemView, int position, CustomMenuItem menuItem) {
		// Single delete runs at once; delete all asks for confirmation first.
		switch (position) {
		case 0:
			removeSession(mCurrentSession);
			break;

		case 1:
			new AlertDialog.Builder(getActivity()).setMessage("是否删除？").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeAllSession();
				}
			}).setNegativeButton(R.string.no, null).create().show();
			break;

		default:
			break;
		}
	}
	
	private void removeSession(Session mSession) {
		SessionDB.deleteSession(mSession);
		mSessionList.remove(mSession);
		refreshList();
		mMainActivity.updatePage();
	}
	
	private void removeAllSession() {
		SessionDB.deleteAllSession();
		mSessionList.clear();
		refreshList();
		mMainActivity.updatePage();
	}
	
	@Override
	public void onReceive(Intent intent, String action) {
		if(mActivity.isFinishing()) {
			return;
		}
		// The data extra must be a non-empty List of MessageRecorder; anything else is ignored.
		if (action != null && action.equals("action_new_message")) {
			Serializable serializeExte = intent.getSerializableExtra("data");
			if(serializeExte instanceof List) {
				@SuppressWarnings("unchecked")
				List<MessageRecorder> list = (List<MessageRecorder>)serializeExte;
				if(list != null && list.size() > 0) {
					newSession(list);
				}
			}
		}
	}
	
	/**
	 * Collects distinct sender ids, so several messages from one user create at most one session.
	 * A session is created only for ids SessionDB does not know. It is named from the contact map
	 * or a fallback label, stored, and inserted at the head, and the list is then re-sorted. For
	 * example, messages from A, A and B, where B already has a session, add one session, for A.
	 */
	private void newSession(List<MessageRecorder> list) {
		Set<String> set = new HashSet<String>();
		for(MessageRecorder recorder : list) {
			set.add(recorder.clientId);
		}
		for(String userId : set) {
			Session session = SessionDB.findSessionByUserId(userId);
			if(session == null) {
				String name = "用户";
				Contact contact = ContactUtils.findContactByUserId(userId);
				if(contact != null) {
					name = contact.name;
				}
				Session mSession = new Session(userId, name);
				SessionDB.newSession(mSession);
				mSessionList.add(0, mSession);
			}
		}
		sortSession();
		refreshList();
		mMainActivity.updatePage();
	}

	/**
	 * Orders sessions newest-first by last message time, asking MessageDB for each session's last
	 * message on every comparison. If either session's recorder is null, the pair compares equal.
	 */
	private void sortSession() {
		Collections.sort(mSessionList, new Comparator<Session>() {

			@Override
			public int compare(Session o1, Session o2) {
				SessionMessage sm1 = MessageDB.getContactLastMessage(o1.userId);
				SessionMessage sm2 = MessageDB.getContactLastMessage(o2.userId);
				if(sm1.recorder != null && sm2.recorder != null) {
					return sm2.recorder.time.compareTo(sm1.recorder.time);
				}
				return 0;
			}
		});
	}
	
	public int getItemCount() {
		return TxUtils.sizeof(mSessionList);
	}

	public void updateViewMode() {
		mSessionRvwAdapter.setViewMode(Config.sessionViewMode);
	}

	/**
	 * Call after Config.sessionViewMode changes so the adapter mode, the layout and the drawn rows
	 * agree.
	 */
	public void updateLayout() {
		updateViewMode();
		updateListLayout();
		refreshList();
	}

	/**
	 * Full reload: database into the list, then an adapter redraw.
	 */
	public void updateList() {
		updateSession();
		refreshList();
	}
}
