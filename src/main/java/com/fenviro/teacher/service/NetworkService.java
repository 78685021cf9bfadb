/*
 * Background service that polls the server for new messages on a timer and turns each batch into
 * stored records, broadcasts, notifications, vibration and sounds. onCreate calls init, which
 * builds the UserManager and starts a Timer whose task calls queryMessage every two seconds. The
 * isQueryMessageBegin flag keeps one request in flight until queryMessageCallback resets it. A
 * successful reply goes to saveMessage, which adds message ids to the shared
 * MessageUtils.messageIdSet and acknowledges them through notifyMessageReceived; notifyCallback
 * empties that set only after a successful acknowledgement. Bound components get the instance
 * through MyBinder, and onDestroy cancels the timer.
 */
package com.fenviro.teacher.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.fenviro.teacher.activity.MainActivity;
import com.fenviro.teacher.app.MyApp;
import com.fenviro.teacher.config.MessageSettings;
import com.fenviro.teacher.net.beans.Result;
import com.fenviro.teacher.net.contacts.classes.ClassUtils;
import com.fenviro.teacher.net.contacts.students.Student;
import com.fenviro.teacher.net.contacts.students.StudentDB;
import com.fenviro.teacher.net.http.Callback;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.http.UserUtils;
import com.fenviro.teacher.net.lan.LANService;
import com.fenviro.teacher.net.message.MessageConst;
import com.fenviro.teacher.net.message.MessageDB;
import com.fenviro.teacher.net.message.MessageRecorder;
import com.fenviro.teacher.net.message.MessageUtils;
import com.fenviro.teacher.net.notifications.LightNotification;
import com.fenviro.teacher.net.notifications.SystemNotification;
import com.fenviro.teacher.net.notifications.VibrateNotification;
import com.fenviro.teacher.util.TxUtils;
import com.fenviro.teacher.util.Utils;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 后台服务，服务于整个应用<br/>
 * 主要进行：
 * <ul>
 * <li>与服务器加载数据更新界面
 * <li>为其他组件提供网络服务
 * </ul>
 */
public class NetworkService extends Service
{
	/**
	 * Created in init before the timer is scheduled, so the first tick already has it; used both
	 * for the message query and for the receipt acknowledgement.
	 */
	private UserManager manager;
	private MainActivity mActivity;

	/** 每分钟读取一次 */
	private static final int READ_INTERVAL = 1 * 60 * 1000;

	private Handler mHandler = new Handler();

	/**
	 * Set by a bound component; updateUI forwards to it only when it is non-null.
	 */
	private OnCallbackListener onCallbackListener;

	private Timer mQueryTimer;
	private TimerTask mQueryTimerTask;

	/**
	 * True from the moment a query is sent until either callback method runs; while it is true,
	 * timer ticks skip the request so slow replies never pile up.
	 */
	private boolean isQueryMessageBegin;

	@Override
	public void onCreate()
	{
		super.onCreate();
		init();
	}

	public void init()
	{
		manager = new UserManager();

		startQueryMessageTimer();
	}

	private void startQueryMessageTimer()
	{
		mQueryTimer = new Timer();
		mQueryTimerTask = new TimerTask()
		{
			public void run()
			{
				queryMessage();
			}
		};
		// Delay 0 fires the first query at once, then every 2000 ms on the Timer's own background
		// thread rather than the main thread.
		mQueryTimer.schedule(mQueryTimerTask, 0, 2 * 1000);
	}

	/**
	 * 在学生列表中查找同一用户的学生
	 * 
	 * @param mStudent
	 *            要查找的学生
	 * @return 找到的学生，没有则为null
	 */
	private Student findClient(Student mStudent)
	{
		// Returns the first student in StudentDB.mStudentList whose isNull is false and whose
		// userId matches by TxUtils.equalsValue, or null when none matches.
		Student mRecordStudent = null;

		for (Student mItem : StudentDB.mStudentList)
		{
			if (!mItem.isNull && TxUtils.equalsValue(mStudent.userId, mItem.userId))
			{
				mRecordStudent = mItem;
				break;
			}
		}
		return mRecordStudent;
	}

	/**
	 * Lets a component bound in the same process call the running service directly.
	 */
	public class MyBinder extends Binder
	{
		public NetworkService getInstance()
		{
			return NetworkService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new MyBinder();
	}

	/**
	 * 更新UI
	 * 
	 * @param code
	 * @param info
	 */
	private void updateUI(int code, Object info)
	{
		// The update is dropped when no listener has been set.
		if(onCallbackListener != null)
		{
			onCallbackListener.onCallback(code, info);
		}
	}

	/**
	 * 消息读取回调
	 */
	private Callback queryMessageCallback = new Callback()
	{

		@Override
		public void onResponse(String requestUrl, Call call, Response response, Object info)
		{
			// Locking on the callback object serializes overlapping responses, so two batches are
			// never saved at the same time.
			synchronized (queryMessageCallback)
			{
				// 所有的消息回调
				Result result = JsonParse.parseMessageRecord(response);
				if (result.code == UrlConst.STATUS_SUCCESS)
				{
					// 保存消息
					if (result.data instanceof List<?>)
					{
						List<MessageRecorder> mList = (List<MessageRecorder>) result.data;
						if (TxUtils.has(mList))
						{
							saveMessage(mList);
						}
					}

					// Only an Integer param equal to 1 triggers the screen broadcast; any other
					// value does nothing.
					if (result.param instanceof Integer)
					{
						Integer param = (Integer) result.param;
						// 有消息读取结果，检测投屏
						if (param != null && param == 1)
						{
							MessageUtils.sendBroadcast(MyApp.getContext(), "action_new_screen");
						}
					}
				}
			}
			// Reset outside the lock and regardless of the result code, so the next timer tick can
			// send a new query.
			isQueryMessageBegin = false;
		}

		@Override
		public void onFailure(String requestUrl, Call call, IOException e)
		{
			// A failed request must clear the flag too, or queryMessage would never send again.
			isQueryMessageBegin = false;
		}
	};

	/** 查询消息 */
	public void queryMessage()
	{
		if (!isQueryMessageBegin)
		{
			isQueryMessageBegin = true;
			// Holds the LANService class lock while issuing the request, so it never overlaps
			// other code synchronized on that class.
			synchronized (LANService.class)
			{
				manager.queryMessage(UserUtils.getUserId(), ClassUtils.getCurrentClassId(), queryMessageCallback);
			}
		}
	}

	/**
	 * 保存消息
	 * 
	 * @param mList
	 */
	private void saveMessage(List<MessageRecorder> mList)
	{
		// Counts new system messages so the sound step can tell whether to play the normal sound,
		// the system sound or both.
		long systemCount = 0;

		List<MessageRecorder> mRecordList = new LinkedList<MessageRecorder>();

		// 快速读取消息记录
		for (MessageRecorder mRecorder : mList)
		{
			// Records without a messageId are skipped entirely: neither stored nor acknowledged.
			if (TxUtils.has(mRecorder.messageId))
			{
				// 数据库更新（检测重复）
				boolean flag = MessageDB.newMessageRecord(mRecorder);
				// newMessageRecord returns false for a duplicate, so an already stored message is
				// neither announced nor counted, yet its id is still acknowledged below.
				if (flag)
				{
					if (MessageUtils.isSystemMessage(mRecorder))
					{
						systemCount++;
					}

					mRecordList.add(mRecorder);
				}
				// 记录消息ID，用于通知服务器已收到
				synchronized (MessageUtils.messageIdSet)
				{
					// Ids build up here across polls until an acknowledgement succeeds, so a
					// failed acknowledgement is resent with the next batch.
					MessageUtils.messageIdSet.add(mRecorder.messageId);
				}
			}
		}

		// 通知消息已经收到
		notifyMessageReceived();

		// Only messages new in this batch; zero means every record was a duplicate and nothing is
		// announced.
		long currentCount = mRecordList.size();
		if (currentCount != 0)
		{
			// 发送广播
			MessageUtils.sendBroadcast(this, "action_new_message", mRecordList);

			// 通知消息更新
			if (MessageSettings.isMessageNotify || MessageSettings.isMessageWindow)
			{
				Set<String> mSet = new HashSet<String>();
				for (MessageRecorder mRecorder : mRecordList)
				{
					mSet.add(mRecorder.clientId);
				}
				// Number of distinct clientId values, e.g. three messages from two senders gives
				// 2.
				int totalRecordStudents = mSet.size();

				notifyMessageUI(mRecordList, totalRecordStudents);
			}

			// 振动提醒
			if (MessageSettings.isMessageVibrate)
			{
				VibrateNotification.start(this);
			}

			// 根据条件进行消息提示
			if (MessageSettings.isMessageSound)
			{
				// Example: 3 new messages of which 1 is a system message plays the normal sound,
				// waits 500 ms, then plays the system sound; 2 messages that are both system
				// messages play only the system sound.
				if (systemCount < currentCount)
				{
					MessageUtils.notifyMessageSound(this, MessageConst.SOUND_MESSAGE);
				}
				if (systemCount != 0)
				{
					Utils.sleep(500);
					// 发送个通知音提醒
					MessageUtils.notifyMessageSound(this, MessageConst.SOUND_SYSTEM);
				}
			}
		}
	}

	/** 通知消息收到 */
	private void notifyMessageReceived()
	{
		synchronized (MessageUtils.messageIdSet)
		{
			// Built while holding the set lock, so the id list matches the set's contents at the
			// moment it is sent.
			String messageIdList = MessageUtils.makeMessageIdList(MessageUtils.messageIdSet);

			manager.notifyMessageReceived(messageIdList, notifyCallback);
		}
	}

	/**
	 * 消息提醒
	 * 
	 * @param mRecordList
	 *            所有的消息
	 * @param totalStudents
	 *            总共消息学生
	 */
	private void notifyMessageUI(List<MessageRecorder> mRecordList, int totalStudents)
	{
		// The caller only gets here with at least one record, so total - 1 is a valid index and
		// the last record of the batch is the one shown.
		int total = mRecordList.size();

		if (MessageSettings.isMessageNotify)
		{
			SystemNotification.start(totalStudents, total, mRecordList.get(total - 1));

			if (MessageSettings.isMessageLight)
			{
				LightNotification.start();
			}
		}
	}

	/**
	 * 请求通知服务器收到了消息回调
	 */
	private Callback notifyCallback = new Callback()
	{
		@Override
		public void onResponse(String requestUrl, Call call, Response response, Object info)
		{
			// Only a successful HTTP status clears the pending ids; otherwise they stay and go out
			// with the next acknowledgement.
			if(response.isSuccessful())
			{
				synchronized (MessageUtils.messageIdSet)
				{
					MessageUtils.messageIdSet.clear();
				}
			}	
		}

		@Override
		public void onFailure(String requestUrl, Call call, IOException e)
		{
			//nothing to do
		}
	};

	public interface OnCallbackListener
	{
		void onCallback(int code, Object value);
	}

	public void setOnCallbackListener(OnCallbackListener onCallbackListener)
	{
		this.onCallbackListener = onCallbackListener;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancels both the task and the timer thread so no queries fire after the service is gone.
		cancelQueryTimer();
	}

	/** 取消定时任务 */
	private void cancelQueryTimer()
	{
		if (mQueryTimerTask != null)
			mQueryTimerTask.cancel();
		if (mQueryTimer != null)
			mQueryTimer.cancel();
	}
}
