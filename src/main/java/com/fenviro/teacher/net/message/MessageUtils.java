package com.fenviro.teacher.net.message;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenviro.teacher.config.MessageSettings;
import com.fenviro.teacher.net.attributes.FileAttr;
import com.fenviro.teacher.net.attributes.TextAttr;
import com.fenviro.teacher.net.contacts.Contact;
import com.fenviro.teacher.net.contacts.ContactType;
import com.fenviro.teacher.net.contacts.ContactUtils;
import com.fenviro.teacher.net.http.JsonUtils;
import com.fenviro.teacher.net.http.UserDataUtils;
import com.fenviro.teacher.net.notifications.SoundNotification;
import com.fenviro.teacher.util.ConvertUtils;
import com.fenviro.teacher.util.DateTimeUtils;
import com.fenviro.teacher.util.FileUtils;
import com.fenviro.teacher.util.TxUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtils {

    /**
     * Public, static and mutable, so every caller shares one HashSet, which has no synchronization
     * of its own.
     */
    public static Set<String> messageIdSet = new HashSet<>();

    /**
     * 发送广播
     */
    public static void sendBroadcast(Context context, String actionType) {
	Intent intent = new Intent();
	intent.setAction(actionType); // 设置广播的类型
	context.sendBroadcast(intent); // 发送
    }

    public static void sendBroadcast(Context context, String actionType, Object data) {
	Intent intent = new Intent();
	intent.setAction(actionType); // 设置广播的类型
	// data must implement Serializable, or the cast throws ClassCastException before anything is
	// sent.
	intent.putExtra("data", (Serializable)data);
	context.sendBroadcast(intent); // 发送
    }

    /**
     * 注册消息接收器
     */
    public static void registerMessageReceiver(Context context, MessageReceiver messageReceiver) {
	IntentFilter filter = new IntentFilter();
	// These three action strings are the only broadcasts the receiver gets, so a sender must use
	// one of them for the receiver to see it.
	filter.addAction("action_new_message");
	filter.addAction("action_new_screen");
	filter.addAction("action_lock_screen");
	context.registerReceiver(messageReceiver, filter);
    }

    /**
     * 取消消息接收器
     */
    public static void unregisterMessageReceiver(Context context, MessageReceiver messageReceiver) {
	if (messageReceiver != null) {
	    // Android throws when a receiver that is not registered is unregistered; swallowing the
	    // error lets this run twice, or before registration, without harm.
	    try {
		context.unregisterReceiver(messageReceiver);
	    } catch (Throwable e) {
	    }
	}
    }

    /**
     * 解析绑定联系人消息
     */
    public static Contact parseBindInfo(Message msg) {
	Contact c = null;
	// Returns null when the message or its content is null, or when the content is not valid JSON.
	if (msg != null && msg.content != null) {
	    try {
		JSONObject jobj = new JSONObject(msg.content);
		String uid = JsonUtils.getString(jobj, "userId");
		String uname = JsonUtils.getString(jobj, "username");
		String name = JsonUtils.getString(jobj, "name");
		// The contact type comes from the user id alone, not from any field in the JSON.
		int type = ContactUtils.getContactTypeByUserId(uid);
		c = new Contact(type, uid, uname, name);
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}
	return c;
    }

    public static String makeBindContent(MessageRecorder mr, Contact c) {
	String content = "";
	if (c != null) {
	    // Returns an empty string when there is no contact; the time part is formatted by
	    // makeMessageTime.
	    content = "用户  " + c.name + " (" + c.userName + ")    添加您为联系人    " + MessageUtils.makeMessageTime(mr.time);
	}
	return content;
    }

    /**
     * 构造信息接收发送的时间
     */
    public static String makeMessageTime(String time) {
	String res = "";
	// An unparseable time leaves dt null, and the method returns an empty string.
	Date dt = DateTimeUtils.parseDate(time);
	if (dt != null) {
	    Date now = new Date();
	    // A message from today shows only its time; one from any other day shows date and time.
	    if (DateTimeUtils.isSameDate(dt, now)) {
		res = DateTimeUtils.formatTime(dt);
	    } else {
		res = DateTimeUtils.formatDateTime(dt);
	    }
	}
	return res;
    }

    /**
     * 构造会话中信息接收发送的时间 如果当前天，则只显示时间， 否则显示日期
     */
    public static String makeSessionMessageTime(String time) {
	String res = "";
	Date dt = DateTimeUtils.parseDate(time);
	if (dt != null) {
	    Date now = new Date();
	    if (DateTimeUtils.isSameDate(dt, now)) {
		// Same choice as makeMessageTime, but today gives hour and minute, and older days give
		// only the date.
		res = DateTimeUtils.formatHourMintue(dt);
	    } else {
		res = DateTimeUtils.formatDate(dt);
	    }
	}
	return res;
    }

    /**
     * 只构造时间
     */
    public static String makeTimeOnly(String time) {
	Date dt = DateTimeUtils.parseDate(time);
	return DateTimeUtils.formatTime(dt);
    }

    /**
     * 只构造日期
     */
    public static String makeDateOnly(String time) {
	Date dt = DateTimeUtils.parseDate(time);
	return DateTimeUtils.formatDate(dt);
    }

    public static String makeMessageCount(Contact c) {
	return makeMessageCount(c.msgCount);
    }

    public static String makeMessageCount(long msgCount) {
	// Caps the badge text, for example 99 gives "99" and 100 gives "99+".
	return msgCount > 99 ? "99+" : String.valueOf(msgCount);
    }

    public static String makeMessageTextStyle() {
	Map<String, Object> map = new HashMap<String, Object>();
	// Reads the global MessageSettings.mTextAttr, so the style reflects the current settings; the
	// keys match those read by parseTextAttr.
	map.put("fontSize", MessageSettings.mTextAttr.fontSize);
	map.put("fontBold", MessageSettings.mTextAttr.fontBold);
	map.put("fontItalic", MessageSettings.mTextAttr.fontItalic);
	map.put("fontColor", MessageSettings.mTextAttr.fontColor);
	return JsonUtils.makeJsonObject(map);
    }

    public static String makeMessageFileAttr(FileAttr mAttr) {
	Map<String, Object> map = new HashMap<String, Object>();
	map.put("fileSize", mAttr.fileSize);
	map.put("filePath", mAttr.filePath);
	// The param1 key is left out when null, so parseFileAttr reads whatever JsonUtils.getString
	// yields for a missing key.
	if (mAttr.param1 != null) {
	    map.put("param1", mAttr.param1);
	}
	return JsonUtils.makeJsonObject(map);
    }

    /**
     * 解析消息文字属性
     */
    public static TextAttr parseTextAttr(String attr) {
	TextAttr mAttr = new TextAttr();
	// A null attr returns a TextAttr with its defaults and skips the size check below.
	if (attr != null) {
	    try {
		JSONObject json = new JSONObject(attr);
		mAttr.fontSize = JsonUtils.getFloat(json, "fontSize");
		mAttr.fontBold = JsonUtils.getBoolean(json, "fontBold");
		mAttr.fontItalic = JsonUtils.getBoolean(json, "fontItalic");
		mAttr.fontColor = JsonUtils.getInt(json, "fontColor");
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	    // Also runs after a parse error, keeping any fields read before the failure; a size of 0
	    // or 150 becomes 12.
	    if (mAttr.fontSize <= 0 || mAttr.fontSize >= 120) {
		mAttr.fontSize = 12;
	    }
	}
	return mAttr;
    }

    /**
     * 解析消息文件属性
     */
    public static FileAttr parseFileAttr(String attr) {
	FileAttr mAttr = new FileAttr();
	if (attr != null) {
	    try {
		JSONObject json = new JSONObject(attr);
		mAttr.fileSize = JsonUtils.getLong(json, "fileSize");
		mAttr.filePath = JsonUtils.getString(json, "filePath");
		mAttr.param1 = JsonUtils.getString(json, "param1");
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	    // Sizes of zero or less, and Long.MAX_VALUE, are reset to 0.
	    if (mAttr.fileSize <= 0 || mAttr.fileSize >= Long.MAX_VALUE) {
		mAttr.fileSize = 0;
	    }
	}
	return mAttr;
    }

    public static boolean isLocalFile(String fileId) {
	return fileId != null && fileId.startsWith("local://");
    }

    public static File getMessageForFile(MessageRecorder mr) {
	String fileId = mr.message.content;
	if (fileId != null && fileId.startsWith("local://")) {
	    String fName = fileId.substring("local://".length());
	    if (mr.isSendOut) {
		if (fName != null) {
		    // 语音消息
		    if (mr.message.type == MessageConst.TYPE_AUDIO) {
			return new File(UserDataUtils.getUserDirFrom("data/speaks"), fName);
		    }
		    return new File(fName);
		}
	    }
	    else {
		// A received file is looked up in the directory named after the sender's user name.
		String clientName = MessageDB.getUserNameByUserId(mr.clientId);
		File dirFile = UserDataUtils.getContactFilesDir(clientName);
		if (FileUtils.hasPath(dirFile) && TxUtils.has(fName)) {
		    File file = new File(dirFile, fName);
		    // A name such as "../../x" resolves outside the contact directory and yields null
		    // instead of a file.
		    if (isInsideDir(dirFile, file)) {
			return file;
		    }
		}
	    }
	}
	return null;
    }

    private static boolean isInsideDir(File dir, File file) {
	try {
	    String base = dir.getCanonicalPath();
	    String path = file.getCanonicalPath();
	    // The trailing separator stops a sibling like "/a/files2/x" from passing for base
	    // "/a/files"; it also rejects the directory itself.
	    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
	    return path.startsWith(prefix);
	} catch (IOException e) {
	    // A path that cannot be resolved counts as outside.
	    return false;
	}
    }

    /**
     * 构造语音时间长度
     */
    public static String makeSpeakLen(long speakLen) {
	String res = "";
	// Input is in seconds, and fields are not zero-padded: 45 gives 45", 125 gives "2:5" and 3725
	// gives "1:2:5".
	if (speakLen < 60) {
	    res = speakLen + "\"";
	}
	else if (speakLen < 60 * 60) {
	    res = (speakLen / 60) + ":" + (speakLen % 60);
	}
	else {
	    res = speakLen / 3600 + ":" + (speakLen % 3600) / 60 + ":" + (speakLen % 3600) % 60;
	}
	return res;
    }

    public static void sortMessage(List<MessageRecorder> msgList) {
	try {
	    Collections.sort(msgList, new Comparator<MessageRecorder>() {
		@Override
		public int compare(MessageRecorder lhs, MessageRecorder rhs) {
		    // Orders by string comparison, which matches time order only when every time uses the
		    // same fixed-width format; any exception, such as a null time, is swallowed.
		    return lhs.time.compareTo(rhs.time);
		}
	    });
	} catch (Throwable e) {
	}
    }

    /**
     * 消息来的提示
     */
    public static void notifyMessageSound(Context context, int type) {
	SoundNotification.playSound(context, type);
    }

    public static boolean isSystemMessage(MessageRecorder mr) {
	return mr != null && ContactUtils.getContactTypeByRecord(mr) == ContactType.TYPE_SYSTEM;
    }

    public static Contact getContactByMessage(MessageRecorder mr) {
	Contact c = null;
	if (mr != null) {
	    c = ContactUtils.findContactByUserId(mr.clientId);
	}
	return c;
    }

    /**
     * 构造SQL用户临时ID列表
     */
    public static String makeSQLUserId(String userIds) {
	String res = "";
	// Each id is quoted and its single quotes doubled, so "a,b'c" becomes "'a','b''c'"; the -1
	// limit keeps a trailing empty id, so "a," gives "'a',''". userIds must not be null.
	if (userIds.contains(",")) {
	    String[] ids = userIds.split(",", -1);
	    StringBuilder builder = new StringBuilder();
	    if (ids != null) {
		for (int i = 0; i < ids.length; i++) {
		    builder.append("'" + ids[i].replace("'", "''") + "'");
		    if (i != ids.length - 1) {
			builder.append(",");
		    }
		}
	    }
	    res = builder.toString();
	}
	else {
	    res = "'" + userIds.replace("'", "''") + "'";
	}
	return res;
    }

    public static String makeContactIdList(List<Contact> list) {
	String res = "";
	// A null or empty list gives an empty string; otherwise ids are joined with commas and the
	// last comma is removed.
	if (list == null) {
	    return res;
	}
	StringBuilder builder = new StringBuilder();
	for (Contact c : list) {
	    builder.append(c.userId + ",");
	}
	res = builder.toString();

	if (res.endsWith(",")) {
	    builder.deleteCharAt(builder.length() - 1);
	    res = builder.toString();
	}
	return res;
    }

    public static String makeMessageIdList(Collection<String> msgList) {
	StringBuilder builder = new StringBuilder();
	// Same joining as makeContactIdList, but a null collection throws instead of returning an
	// empty string.
	for (String msgId : msgList) {
	    builder.append(msgId + ",");
	}
	String res = builder.toString();
	if (res.endsWith(",")) {
	    builder.deleteCharAt(builder.length() - 1);
	    res = builder.toString();
	}
	return res;
    }

    public static String makeMessageContent(Message m, int len) {
	String content = "";
	if (m.type == MessageConst.TYPE_TEXT) {
	    if (m.content != null) {
		// Text longer than len is cut and gets "..." added; with len 10, a 15-character text
		// becomes its first 10 characters plus "...".
		if (m.content.length() > len) {
		    content = m.content.substring(0, len) + "...";
		}
		else {
		    content = m.content;
		}
	    }
	}
	else if (m.type == MessageConst.TYPE_FILE) {
	    content = "[文件] " + m.title;
	}
	else if (m.type == MessageConst.TYPE_IMAGE) {
	    content = "[图片] " + m.title;
	}
	else if (m.type == MessageConst.TYPE_AUDIO) {
	    FileAttr attr = MessageUtils.parseFileAttr(m.attr);
	    // For voice messages, param1 holds the length in seconds.
	    content = "[语音] " + MessageUtils.makeSpeakLen(ConvertUtils.toLong(attr.param1));
	}
	// Any type not matched above gives an empty string.
	return content;
    }

    public static String makeUrlValidTime(Integer validTime) {
	String res = "";
	// Input is in minutes, and null or 0 means no limit. For 1530, one day (1440) leaves 90, which
	// gives 1 hour and 30 minutes: "[限时] 1天1小时30分钟". A negative value matches no branch and leaves
	// only the prefix.
	if (validTime == null || validTime == 0) {
	    res = "[不限时间]";
	}
	else {
	    String val = "";
	    if (validTime >= 60 * 24) {
		val = validTime / (60 * 24) + "天";
		validTime = validTime % (60 * 24);
	    }
	    if (validTime >= 60) {
		val += validTime / 60 + "小时";
		validTime = validTime % 60;
	    }
	    if (validTime > 0) {
		val += validTime + "分钟";
	    }
	    res = "[限时] " + val;
	}
	return res;
    }
}
