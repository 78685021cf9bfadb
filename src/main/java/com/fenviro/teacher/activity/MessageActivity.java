/*
 * Runs the chat screen for one contact or a group of contacts passed in the launching intent. The
 * contacts' user ids are joined into one comma-separated list that keys every database lookup,
 * outgoing message and saved draft. Text is sent directly through UserManager. Files, images and
 * voice clips are first uploaded through HttpManager, and the upload callbacks then send a message
 * carrying the returned file id. Network and download callbacks hand their results to mHandler or
 * to posted runnables, which update dialogs and the message list on the main thread. The NetCall
 * fields and the download thread are shared so that closing a progress dialog, or destroying the
 * screen, can cancel them all through cancelAllCall.
 */
package com.fenviro.teacher.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.config.MessageSettings;
import com.fenviro.teacher.consts.RequestCode;
import com.fenviro.teacher.media.MusicPlayer;
import com.fenviro.teacher.media.SpeakerManager;
import com.fenviro.teacher.net.attributes.FileAttr;
import com.fenviro.teacher.net.attributes.FileInfo;
import com.fenviro.teacher.net.attributes.TextAttr;
import com.fenviro.teacher.net.beans.Result;
import com.fenviro.teacher.net.contacts.Contact;
import com.fenviro.teacher.net.contacts.ContactData;
import com.fenviro.teacher.net.contacts.ContactDataDB;
import com.fenviro.teacher.net.contacts.ContactUtils;
import com.fenviro.teacher.net.contacts.sessions.SessionUtils;
import com.fenviro.teacher.net.http.DownloadRunnable;
import com.fenviro.teacher.net.http.HttpManager;
import com.fenviro.teacher.net.http.JsonParse;
import com.fenviro.teacher.net.http.NetCall;
import com.fenviro.teacher.net.http.OnDownloadCallback;
import com.fenviro.teacher.net.http.UrlConst;
import com.fenviro.teacher.net.http.UserDataUtils;
import com.fenviro.teacher.net.http.UserManager;
import com.fenviro.teacher.net.message.Message;
import com.fenviro.teacher.net.message.MessageConst;
import com.fenviro.teacher.net.message.MessageDB;
import com.fenviro.teacher.net.message.MessageReceiver;
import com.fenviro.teacher.net.message.MessageRecorder;
import com.fenviro.teacher.net.message.MessageRvwAdapter;
import com.fenviro.teacher.net.message.MessageUtils;
import com.fenviro.teacher.net.notifications.SystemNotification;
import com.fenviro.teacher.ui.CameraPicker;
import com.fenviro.teacher.ui.ColorPickerDialog;
import com.fenviro.teacher.ui.CustomTitle;
import com.fenviro.teacher.ui.FilePicker;
import com.fenviro.teacher.ui.FontPickerDialog;
import com.fenviro.teacher.ui.ImagePicker;
import com.fenviro.teacher.ui.PictureDialog;
import com.fenviro.teacher.ui.ProgressDlg;
import com.fenviro.teacher.ui.ProgressLoopDlg;
import com.fenviro.teacher.ui.SendUrlDlg;
import com.fenviro.teacher.ui.ShellUtils;
import com.fenviro.teacher.ui.UIUtils;
import com.fenviro.teacher.ui.dao.OnDialogListener;
import com.fenviro.teacher.ui.dao.OnImageClickListener;
import com.fenviro.teacher.ui.dao.OnPickerCallback;
import com.fenviro.teacher.ui.dao.OnSpeakClickListener;
import com.fenviro.teacher.ui.dao.OnUrlClickListener;
import com.fenviro.teacher.util.AppUtils;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.FileUtils;
import com.fenviro.teacher.util.ImageUtils;
import com.fenviro.teacher.util.ShowUtils;
import com.fenviro.teacher.util.TxUtils;
import com.fenviro.teacher.util.Utils;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 聊天界面
 */
public class MessageActivity extends AppCompatActivity implements View.OnClickListener
        , com.fenviro.teacher.net.http.Callback, MessageReceiver.OnReceiveListener, ColorPickerDialog.OnColorChangedListener
        , FontPickerDialog.OnFontOkListener, OnPickerCallback, HttpManager.OnProgressListener, OnDialogListener
        , OnSpeakClickListener, OnDownloadCallback, OnImageClickListener, View.OnTouchListener
        , MessageRvwAdapter.OnItemClickListener, XRecyclerView.LoadingListener, TextWatcher, View.OnFocusChangeListener
        , SendUrlDlg.OnUrlCallback, OnUrlClickListener {

    /**
     * Message codes for mHandler. 0 carries download progress, 1 ends a download the user started
     * by tapping a file, and 2 ends a background download of attached data.
     */
    private static final int WHAT_DOWNLOADING = 0;
    private static final int WHAT_DOWNLOAD_FILE_END = 1;
    private static final int WHAT_DOWNLOAD_DATA_END = 2;


    private CustomTitle mCustomTitle;

    private Button bn_send;//发送
    private Button bn_close;

    private ImageButton ib_speak;
    private ImageButton ib_plus;
    private ImageButton ib_font;
    private ImageButton ib_color;
    private ImageButton ib_image;
    private ImageButton ib_camera;
    private ImageButton ib_file;
    private ImageButton ib_back;
    private ImageButton ib_url;

    private EditText et_message;//消息内容
    private XRecyclerView lv_messages;//消息列表
    private MessageRvwAdapter mMessageRvwAdapter;
    /**
     * Rows shown by the list, in display order. Older history pages are inserted at the front,
     * while unread and newly sent messages are appended at the end. Every change here is followed
     * by refreshList so the adapter redraws.
     */
    private List<MessageRecorder> mMessageList = new LinkedList<>();
    /**
     * First contact of the group. It drives the title and the system-contact check in initParams.
     */
    private Contact mContact;//联系人信息
    private List<Contact> contacts;//联系人组
    private MessageReceiver mMessageReceiver;
    private ProgressDlg mProgressDlg;
    private ProgressDlg mDownloadProgressDlg;
    /**
     * Comma-joined user ids of every contact, for example "7,12,30". It is the key for message
     * queries, drafts and notification matching, and the target of every send.
     */
    private String contactIdList;
    private UserManager manager;
    private Button bn_speak;
    private boolean isSpeakBegin;//语音
    private ImageView iv_speak;
    private SpeakerManager mSpeakerManager;
    private MusicPlayer mMusicPlayer;
    private boolean isOneStudent;
    private boolean isSendAll;//发送给全部
    private ProgressLoopDlg mWaitDlg;
    /**
     * Number of stored history messages for contactIdList, read once at start. updateRecordsList
     * uses it to decide when the last page has been loaded.
     */
    private long mMessageCount;
    private ViewGroup vg_plus;
    private ViewGroup vg_input;
    private boolean isViewRecorder;
    private ViewGroup vg_toolbar;
    private TextAttr mTextAttr;
    private TextView tv_info;
    private Set<NetCall> netCallSet = new HashSet<>();
    private TextView tv_name;
    private TextView tv_username;
    /**
     * Index of the next history page that a pull-to-refresh will load. It advances after each page
     * until the last one is reached.
     */
    private int mPagePosition = 0;
    private int updateCount = 0;
    /**
     * Static handle to the live screen. It is set at the end of a successful onCreate, returned by
     * getInstance and cleared in onDestroy.
     */
    public static MessageActivity instance;
    /**
     * Handles of in-flight requests, kept so cancelAllCall can cancel them when a dialog is closed
     * or the screen is destroyed.
     */
    private NetCall mNetCall;
    private NetCall uploadCall;
    private NetCall sendFileCall;
    private NetCall sendMsgCall;
    private NetCall downloadCall;
    private ExecutorService mExecutorService;
    private Thread mDownloadThread;
    private DownloadRunnable mDownloadRunnable;


    /**
     * initContact must run first because initView and initData read mContact and contactIdList;
     * without contacts it finishes the screen and nothing else is set up. initView must run before
     * initSettings, which styles et_message. initListView must run before initData attaches the
     * adapter.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initContact();
        if (mContact == null) {
            return;
        }
        initView();
        initSettings();
        initListView();
        initData();
        // The handle is published only after every init step has run, so getInstance never returns
        // a half-built screen.
        instance = this;
    }

    /**
     * Looks up the views through $ and routes all button clicks to onClick. bn_speak gets a touch
     * listener instead, because recording lasts from press to release.
     */
    private void initView() {
        mCustomTitle = new CustomTitle(this).addBack();

        lv_messages = (XRecyclerView) $(R.id.lv_messages);
        et_message = (EditText) $(R.id.et_message);
        bn_send = (Button) $(R.id.bn_send);
        ib_font = (ImageButton) $(R.id.ib_font);
        ib_color = (ImageButton) $(R.id.ib_color);
        ib_file = (ImageButton) $(R.id.ib_file);
        ib_image = (ImageButton) $(R.id.ib_image);
        ib_camera = (ImageButton) $(R.id.ib_camera);
        ib_speak = (ImageButton) $(R.id.ib_speak);
        ib_plus = (ImageButton) $(R.id.ib_plus);
        ib_url = (ImageButton) $(R.id.ib_url);

        bn_speak = (Button) $(R.id.bn_speak);
        iv_speak = (ImageView) $(R.id.iv_speak);
        vg_input = (ViewGroup) $(R.id.vg_input);
        vg_plus = (ViewGroup) $(R.id.vg_plus);
        vg_toolbar = (ViewGroup) $(R.id.vg_toolbar);

        bn_send.setOnClickListener(this);
        ib_font.setOnClickListener(this);
        ib_color.setOnClickListener(this);
        ib_file.setOnClickListener(this);
        ib_image.setOnClickListener(this);
        ib_camera.setOnClickListener(this);
        ib_speak.setOnClickListener(this);
        ib_plus.setOnClickListener(this);
        ib_url.setOnClickListener(this);
        bn_speak.setOnTouchListener(this);
        initParams();
    }

    /**
     * Starts with the extra tool panel hidden. For a system contact it hides the toolbar, the
     * input row and the send button, so that conversation can only be read. The send button starts
     * disabled, and afterTextChanged enables it once text is typed.
     */
    private void initParams() {
        vg_plus.setVisibility(View.GONE);

        if (ContactUtils.isSystemContact(mContact)) {
            vg_toolbar.setVisibility(View.GONE);
            vg_input.setVisibility(View.GONE);
            bn_send.setVisibility(View.GONE);
        }

        ib_speak.setColorFilter(Color.GRAY);
        ib_plus.setColorFilter(Color.GRAY);
        et_message.addTextChangedListener(this);
        et_message.setOnFocusChangeListener(this);
        lv_messages.setOnTouchListener(this);
        setInputState(false);
    }

    /**
     * Toggles the send button between enabled with its normal background and disabled with a gray
     * background.
     */
    private void setInputState(boolean isSendState) {
        if (isSendState) {
            bn_send.setEnabled(true);
            bn_send.setBackgroundResource(R.drawable.select_button_send);
        } else {
            bn_send.setEnabled(false);
            bn_send.setBackgroundResource(R.drawable.shape_bg_button_send_gray);
        }
    }

    /**
     * Builds the title, list adapter and broadcast receiver, then loads unread messages, scrolls
     * to the end, registers the receiver and restores any saved draft. Restoring the draft last
     * triggers afterTextChanged, so a non-empty draft also re-enables the send button.
     */
    private void initData() {
        manager = new UserManager(this);

        // Appends the username in parentheses only when one is present. For example, a userName of
        // "li" gives "(li)", and no username gives an empty suffix.
        String username = TxUtils.has(mContact.userName) ? "(" + mContact.userName + ")" : "";
        // A group gets a count title instead, for example "与3个学生会话中" for three contacts.
        if (contacts.size() > 1) {
            mCustomTitle.setLeftTitle("与" + contacts.size() + "个学生会话中");
        } else mCustomTitle.setLeftTitle(mContact.name + username);

        mMessageRvwAdapter = new MessageRvwAdapter(this, mMessageList);
        lv_messages.setAdapter(mMessageRvwAdapter);
        mMessageRvwAdapter.setOnItemClickListener(this);

        mMessageReceiver = new MessageReceiver();
        mMessageReceiver.setOnReceiveListener(this);
        mMessageRvwAdapter.setOnSpeakClickListener(this);
        mMessageRvwAdapter.setOnImageClickListener(this);
        mMessageRvwAdapter.setOnUrlClickListener(this);

        initMessageCount();

        updateUnreadMessage();

        refreshList();
        UIUtils.scrollToEnd(lv_messages);
        MessageUtils.registerMessageReceiver(this, mMessageReceiver);

        readMsgDraft();
    }

    private void initMessageCount() {
        // Total history count for the whole id list. It is stored once and not refreshed when new
        // messages arrive.
        mMessageCount = MessageDB.getHistoryMessageCount(contactIdList);
    }

    /**
     * Configures the pull-to-refresh list with a vertical layout and makes this screen the loading
     * listener, so pulling down calls onRefresh.
     */
    private void initListView() {
        UIUtils.initXRecyclerView(lv_messages);
        lv_messages.setLayoutManager(new LinearLayoutManager(MessageActivity.this));
        lv_messages.setLoadingListener(this);
    }

    //清除系统通知栏消息
    private void cancelSystemNotification() {
        // Matches when the last notified user id is one of the ids in the comma-separated list.
        if (Arrays.asList(contactIdList.split(",")).contains(SystemNotification.getLastUserId())) {
            SystemNotification.cancel();
        }
    }

    /**
     * 更新当前联系人消息
     */
    private synchronized void updateUnreadMessage() {
        // Synchronized on the screen, like refreshList. It runs from initData and from every
        // new-message broadcast. The fetched records are sorted, appended at the end of the list,
        // marked read in the database, and queued for background download with this screen as
        // callback, so each finished item arrives in onDownload. Nothing happens when the query
        // returns no records, and the system notification is cleared only when something was
        // loaded.
        List<MessageRecorder> records = new ArrayList<>();

        records.addAll(MessageDB.getNewMessages(contactIdList));
        if (TxUtils.has(records)) {
            updateCount = records.size();
            MessageUtils.sortMessage(records);
            Dbg.print("共有未读消息：" + updateCount);
            mMessageList.addAll(records);
            MessageDB.setMessageIsRead(records);
            startDownloadMessageData(records, this);

            cancelSystemNotification();
        }
    }


    @Override
    public void onRefresh() {
        // Pull-to-refresh loads one older page after a 500 ms delay on the main thread. It always
        // ends the refresh animation. When rows were added, it redraws, scrolls to the row count
        // plus one (20 inserted rows give position 21) and starts downloading their data.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<MessageRecorder> recorders = updateRecordsList();
                lv_messages.refreshComplete();
                updateCount = TxUtils.sizeof(recorders);
                Dbg.print("updateCount=" + updateCount);
                if (updateCount != 0) {
                    refreshList();
                    UIUtils.scrollToPosition(lv_messages, updateCount + 1);
                    startDownloadMessageData(recorders, MessageActivity.this);
                }
            }
        }, 500);
    }

    /**
     * Loading at the bottom does nothing; history is only paged in from the top.
     */
    @Override
    public void onLoadMore() {

    }


    /**
     * 更新记录
     */
    private List<MessageRecorder> updateRecordsList() {
        // Returns null when no history exists, and otherwise the page that was just loaded. The
        // loop inserts from the last record to the first at index 0, so [A, B, C] ends up as A, B,
        // C ahead of the existing rows. With a page size of 20 and 45 stored messages, pages 0 and
        // 1 advance the index (20 and 40 are under 45), and page 2 (60 is at least 45) marks the
        // last page and turns off pulling.
        List<MessageRecorder> recorders = null;
        if (mMessageCount != 0) {
            Dbg.print("更新列表...");
            recorders = new LinkedList<>();
            recorders.addAll(MessageDB.getHistoryMessages(contactIdList, mMessageCount, mPagePosition));
            for (int i = recorders.size() - 1; i >= 0; i--) {
                mMessageList.add(0, recorders.get(i));
            }
            if ((mPagePosition + 1) * MessageConst.PAGE_MSG_COUNT >= mMessageCount) {
                mMessageRvwAdapter.setRecorderToLast(true);
                lv_messages.setPullRefreshEnabled(false);
            } else mPagePosition += 1;
            updateCount = TxUtils.sizeof(recorders);
        }
        return recorders;
    }

    /**
     * Each non-empty call starts a new thread running a DownloadRunnable for the given records,
     * with the callback attached. The fields keep only the latest runnable and thread, which are
     * the ones cancelAllCall stops.
     */
    public void startDownloadMessageData(List<MessageRecorder> records, OnDownloadCallback onDownloadCallback) {
        if (TxUtils.has(records)) {
            mDownloadRunnable = new DownloadRunnable(records);
            mDownloadRunnable.setOnDownloadCallback(onDownloadCallback);
            mDownloadThread = new Thread(mDownloadRunnable);
            mDownloadThread.start();
        }
    }

    /**
     * Created as a field while the screen is constructed, so its messages are handled on the main
     * thread. Background download code reaches the UI only through this handler or posted
     * runnables.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_DOWNLOADING:
                    // arg2 is the running count of bytes received, so this is
                    // percent done. For example, 500,000 of 2,000,000 bytes gives 25. The long
                    // multiply avoids int overflow near the 64 MB cap, and total 0 is skipped to
                    // avoid dividing by zero.
                    int total = msg.arg1;
                    int received = msg.arg2;
                    if (total != 0 && mDownloadProgressDlg != null) {
                        mDownloadProgressDlg.setProgress((int) (received * 100L / total));
                    }
                    break;

                // End of a user-requested download. The progress dialog is closed first. Result 0
                // redraws the row and opens the file. Any other result deletes the partial file,
                // and -2 (the dialog was closed) skips the error box because the user chose to
                // stop.
                case WHAT_DOWNLOAD_FILE_END:
                    cancelProgress();
                    if (msg.obj instanceof FileInfo) {
                        FileInfo fileInfo = (FileInfo) msg.obj;
                        if (msg.arg1 == 0) {
                            Dbg.print("下载成功" + fileInfo.file.getAbsolutePath());
                            refreshList();
                            if (!ShellUtils.openFile(MessageActivity.this, fileInfo.file)) {
                                ShowUtils.msgBox("无法打开文件 " + fileInfo.file.getAbsolutePath());
                            }
                        } else {
                            FileUtils.deleteFile(fileInfo.file);
                            if (msg.arg1 != -2) {
                                Dbg.print("下载失败");
                                ShowUtils.msgBox("下载失败，请检查网络");
                            }
                        }
                    }
                    break;

                // End of a background data download. On success the server is told the file was
                // received and the row is redrawn. On failure the partial file is removed without
                // showing any message.
                case WHAT_DOWNLOAD_DATA_END:
                    if (msg.obj instanceof FileInfo) {
                        FileInfo fileInfo = (FileInfo) msg.obj;
                        if (msg.arg1 == 0) {
                            notifyFileDownload(fileInfo.fileId);
                            Dbg.print("下载数据成功" + fileInfo.file.getAbsolutePath());
                            refreshList();
                        } else FileUtils.deleteFile(fileInfo.file);
                    }
                    break;

            }
        }
    };

    /**
     * 播放语音
     *
     * @param position 记录位置
     */
    @Override
    public void onPlay(int position) {
        // Toggles voice playback for the row at position. If nothing is marked as playing, it
        // plays this clip. If this clip is marked, it stops. If another clip is marked, it stops
        // that one and plays this one. The adapter's play position controls which row is
        // highlighted.
        MessageRecorder recorder = mMessageList.get(position);

        if (recorder != null) {
            File file = MessageUtils.getMessageForFile(recorder);
            if (!FileUtils.hasFile(file)) {
                ShowUtils.msgBox("找不到文件");
                return;
            }

            // The player is made once and reused, and onDestroy releases it. For state codes 0 and
            // -1 it stops and clears the highlight.
            if (mMusicPlayer == null) {
                mMusicPlayer = new MusicPlayer();
                mMusicPlayer.setOnPlayCallback(new MusicPlayer.OnPlayCallback() {
                    @Override
                    public void onStateChanged(MediaPlayer player, int code) {
                        if (code == 0 || code == -1) {
                            if (mMusicPlayer != null) {
                                mMusicPlayer.stop();
                            }
                            mMessageRvwAdapter.setPlayPosition(MessageConst.SPEAK_NO_PLAY);
                            refreshList();
                        }
                    }
                });
            }

            // A clip that finished on its own could still be marked as playing. Clearing the mark
            // here keeps the next tap from being read as a stop request.
            if (!mMusicPlayer.isPlaying()) {
                mMessageRvwAdapter.setPlayPosition(MessageConst.SPEAK_NO_PLAY);
            }

            int playPos = mMessageRvwAdapter.getPlayPosition();
            if (playPos == MessageConst.SPEAK_NO_PLAY) {
                mMessageRvwAdapter.setPlayPosition(position);
                refreshList();
                mMusicPlayer.play(file);
            } else {
                mMusicPlayer.stop();
                if (playPos != position) {
                    mMessageRvwAdapter.setPlayPosition(position);
                    refreshList();
                    mMusicPlayer.play(file);
                } else {
                    mMessageRvwAdapter.setPlayPosition(MessageConst.SPEAK_NO_PLAY);
                    refreshList();
                }
            }

        }
    }

    /**
     * 文件选择回调
     */
    @Override
    public void onPicker(int code, File file) {
        // Shared callback for the file, image and camera pickers, reached through
        // onActivityResult. Files over MAX_FILE_SIZE are refused before any upload. Below that
        // limit the length fits in an int for FileInfo.
        if (!file.exists()) {
            ShowUtils.msgBox("文件不存在");
            return;
        }

        long fileLen = FileUtils.getFileLen(file);
        if (fileLen > MessageConst.MAX_FILE_SIZE) {
            ShowUtils.msgBox("发送大小不能超过64M");
            return;
        }

        Dbg.print("onFilePicker=" + file.getAbsolutePath());
        HttpManager mHttpManager = HttpManager.getInstance();
        switch (code) {
            // Plain files show a percent dialog. Passing this as progress listener lets onProgress
            // update it, and uploadFileCallback sends the message after the upload finishes.
            case RequestCode.REQUEST_CODE_FILE_PICKER:
                mProgressDlg = new ProgressDlg(this);
                mProgressDlg.setOnDialogListener(MessageActivity.this);
                mProgressDlg.show();
                uploadCall = mHttpManager.uploadFile(file, uploadFileCallback, this, new FileInfo(MessageConst.TYPE_FILE, file, (int) fileLen));
                break;

            // Images and photos use a looping wait dialog with no progress listener. Camera shots
            // are first compressed on a separate thread, and picked images are uploaded as they
            // are.
            case RequestCode.REQUEST_CODE_IMAGE_PICKER:
            case RequestCode.REQUEST_CODE_CALL_CAMERA:
                mWaitDlg = new ProgressLoopDlg(this, "正在发送...");
                mWaitDlg.setOnDialogListener(this);
                mWaitDlg.show();
                if (code == RequestCode.REQUEST_CODE_CALL_CAMERA) {
                    CameraThread mCameraThread = new CameraThread(file, fileLen);
                    mCameraThread.start();
                } else {
                    uploadCall = mHttpManager.uploadFile(MessageConst.TYPE_IMAGE, file, uploadCallback, null, new FileInfo(MessageConst.TYPE_IMAGE, file, (int) fileLen));
                }
                break;

        }
    }

    /**
     * Compresses the photo off the main thread, then reads the length again so FileInfo carries
     * the size after compression before the upload starts.
     */
    private class CameraThread extends Thread {
        File file = null;
        long fileLen;

        public CameraThread(File file, long fileLen) {
            this.file = file;
            this.fileLen = fileLen;
        }

        @Override
        public void run() {
            super.run();
            ImageUtils.compressImageFile(file);
            fileLen = FileUtils.getFileLen(file);
            HttpManager mHttpManager = HttpManager.getInstance();
            uploadCall = mHttpManager.uploadFile(MessageConst.TYPE_IMAGE, file, uploadCallback, null, new FileInfo(MessageConst.TYPE_IMAGE, file, (int) fileLen));
        }
    }

    /**
     * 上传文件回调
     */
    private com.fenviro.teacher.net.http.Callback uploadFileCallback = new com.fenviro.teacher.net.http.Callback() {
        @Override
        public void onResponse(String url, final Call call, Response response, Object data) {
            Dbg.print("onResponse");
            if (!call.isCanceled()) {
                if (response.isSuccessful()) {
                    Result result = JsonParse.parseUploadFile(response);
                    Dbg.print("resultCode=" + result.code, "data=" + result.data);
                    if (result.code == UrlConst.STATUS_SUCCESS && TxUtils.hasValue((String) result.data)) {
                        String fileId = (String) result.data;
                        Dbg.print("上传成功，path=" + fileId);

                        FileInfo info = (FileInfo) data;
                        if (mProgressDlg != null) {
                            mProgressDlg.setProgress(99);
                            mProgressDlg.setMessage("正在发送... 99%    " + info.file.getName());
                        }

                        String attr = MessageUtils.makeMessageFileAttr(new FileAttr(info.fileLen, info.file.getAbsolutePath()));
                        Message message = new Message(MessageConst.TYPE_FILE, fileId, info.file.getName(), attr);
                        sendFileCall = manager.sendMessage(contactIdList, message, MessageActivity.this);
                        return;
                    }
                }
                mHandler.post(new FailureRunnable("发送失败"));
            }
        }

        @Override
        public void onFailure(String url, Call call, IOException e) {
            if (!call.isCanceled()) {
                mHandler.post(new FailureRunnable("发送失败"));
            }
        }
    };

    /**
     * Runs on the main thread through mHandler.post. It closes whichever send or download dialog
     * is open, then shows msg.
     */
    private class FailureRunnable implements Runnable {
        String msg;

        public FailureRunnable(String msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            if (mProgressDlg != null) mProgressDlg.cancel();
            if (mWaitDlg != null) mWaitDlg.cancel();
            cancelProgress();
            ShowUtils.msgBox(msg);
        }
    }

    /**
     * Same flow as uploadFileCallback for images and voice clips. The message type comes from the
     * FileInfo, and info.obj goes into the file attributes. sendSpeak sets info.obj to the
     * recording length.
     */
    private com.fenviro.teacher.net.http.Callback uploadCallback = new com.fenviro.teacher.net.http.Callback() {
        @Override
        public void onResponse(String url, Call call, Response response, Object data) {
            Dbg.print("onResponse");
            if (!call.isCanceled()) {
                if (response.isSuccessful()) {
                    Result result = JsonParse.parseUploadFile(response);
                    Dbg.print("resultCode=" + result.code, "data=" + result.data);
                    FileInfo info = (FileInfo) data;
                    if (result.code == UrlConst.STATUS_SUCCESS && TxUtils.hasValue((String) result.data)) {
                        String fileId = (String) result.data;
                        String attr = MessageUtils.makeMessageFileAttr(new FileAttr(info.fileLen, info.file.getAbsolutePath(), info.obj));
                        Message message = new Message(info.type, fileId, info.file.getName(), attr);
                        sendFileCall = manager.sendMessage(contactIdList, message, MessageActivity.this);
                        return;
                    }
                }
                mHandler.post(new FailureRunnable("发送失败"));
            }
        }

        @Override
        public void onFailure(String url, Call call, IOException e) {
            if (!call.isCanceled()) {
                mHandler.post(new FailureRunnable("发送失败"));
            }
        }
    };


    /**
     * Receives the download response. A successful body is streamed to disk by readStream. An
     * unsuccessful response that was not canceled shows the failure box. The response is closed in
     * every onResponse case.
     */
    private com.fenviro.teacher.net.http.Callback downloadCallback = new com.fenviro.teacher.net.http.Callback() {

        @Override
        public void onResponse(String url, Call call, Response response, Object data) {
            if (response.isSuccessful() && response.body() != null) {
                Dbg.print("成功，开始下载...");
                InputStream is = response.body().byteStream();
                FileInfo fileInfo = (FileInfo) data;
                readStream(is, fileInfo);
            } else if (!call.isCanceled()) {
                mHandler.post(new FailureRunnable("下载失败,请检查网络"));
            }
            response.close();
        }

        @Override
        public void onFailure(String url, Call call, IOException e) {
            if (!call.isCanceled()) {
                mHandler.post(new FailureRunnable("下载失败,请检查网络"));
            }
        }

        // Writes the body in 100 KB chunks and posts a progress message after each one. The result
        // starts at 1 (failure), becomes -2 if the progress dialog is gone, and becomes 0 only
        // when the length on disk equals the expected length. For example, a stream that ends at
        // 1,500,000 of 2,000,000 bytes stays 1, and the caller deletes the file. The callback
        // stored in fileInfo.obj always receives the result, even after an exception.
        private void readStream(InputStream is, FileInfo fileInfo) {
            FileOutputStream fileOut = null;
            byte[] buf;
            int result = 1;
            boolean isCanceled = false;
            try {
                File file = getFileByFileInfo(fileInfo);
                fileOut = new FileOutputStream(file);
                int received = 0;
                int len = 0;
                buf = new byte[100 * 1024];
                while ((len = is.read(buf)) != -1) {
                    received += len;
                    fileOut.write(buf, 0, len);
                    fileOut.flush();

                    // Checked after each chunk is written, so closing the dialog stops the
                    // download at the next chunk boundary and reports it as canceled.
                    if (mDownloadProgressDlg == null || !mDownloadProgressDlg.isShowing()) {
                        isCanceled = true;
                        break;
                    }
                    android.os.Message message = mHandler.obtainMessage(WHAT_DOWNLOADING, fileInfo.fileLen, received);
                    mHandler.sendMessage(message);
                }

                if (isCanceled) {
                    result = -2;
                } else if (FileUtils.getFileLen(file) == fileInfo.fileLen) {
                    result = 0;
                }
                if (result == 0) {
                    String trueUrl = "local://" + file.getName();
                    fileInfo.recorder.message.content = trueUrl;
                    MessageDB.setMessageContent(fileInfo.recorder, trueUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Dbg.error("下载异常=", e);
            } finally {
                if (fileOut != null)
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

            OnDownloadCallback onDownloadCallback = (OnDownloadCallback) fileInfo.obj;
            onDownloadCallback.onDownload(fileInfo, result);
        }
    };

    /**
     * Picks a target that will not overwrite an existing file. If report.pdf and report (2).pdf
     * already exist, it returns report (3).pdf. The base name and extension are split once from
     * the original name. If the counter ever reaches Integer.MAX_VALUE, the file id is used as the
     * name. When FileUtils.hasPath is false, the given file is returned as it is.
     */
    private File getFileByFileInfo(FileInfo fileInfo) {
        File file;
        if (FileUtils.hasPath(fileInfo.file)) {
            int index = 2;
            file = fileInfo.file;
            String fileBaseName = FileUtils.getFileBaseName(file.getName());
            String fileExtendName = FileUtils.getFileExtendName(file.getName());
            while (file.exists()) {
                if (index > Integer.MAX_VALUE - 1) {
                    file = new File(file.getParent(), fileInfo.fileId);
                    break;
                }
                String fileName = fileBaseName + " (" + index++ + ")" + "." + fileExtendName;
                file = new File(file.getParent(), fileName);
            }
        } else file = fileInfo.file;

        return file;
    }

    /**
     * 获取用户组
     */
    private String makeContactIdList(List<Contact> contacts) {
        String list = "";
        if (contacts != null) {
            StringBuilder builder = new StringBuilder();
            for (Contact contact : contacts) {
                builder.append(contact.userId + ",");
            }
            list = builder.toString();
            if (list.endsWith(",")) {
                list = builder.deleteCharAt(builder.length() - 1).toString();
            }
        }
        return list;
    }

    /**
     * Reads the serializable contact list under "data" and the "isAll" flag. With no contacts it
     * calls finish, and mContact stays null, which makes onCreate stop early.
     */
    private void initContact() {
        Intent intent = getIntent();
        if (intent != null) {
            contacts = (List<Contact>) intent.getSerializableExtra("data");
            isSendAll = intent.getBooleanExtra("isAll", false);
        }

        if (contacts == null || contacts.size() == 0) {
            finish();
        } else {
            mContact = contacts.get(0);
            contactIdList = makeContactIdList(contacts);
        }
    }


    //发送文本
    private void sendTextMessage() {
        // Rejects empty input and text longer than MAX_TEXT_LENGTH characters, returning focus to
        // the box in both cases. The message carries the current text style. The box is cleared
        // only in sendSuccess, so the text survives a failed send.
        String content = et_message.getText().toString();
        if (TxUtils.isEmpty(content)) {
            ShowUtils.msgBox("消息内容不能为空");
            et_message.requestFocus();
            return;
        }

        if (content.length() > MessageConst.MAX_TEXT_LENGTH) {
            ShowUtils.msgBox("消息内容太长，请不要超过4096字节");
            et_message.requestFocus();
            return;
        }

        Message message = new Message(MessageConst.TYPE_TEXT, content, "", MessageUtils.makeMessageTextStyle());
        sendMsgCall = manager.sendMessage(contactIdList, message, this, true);
    }

    @Override
    public void onResponse(String url, Call call, Response response, Object data) {
        if (!call.isCanceled()) {
            Result result = JsonParse.parseSendMessage(response);
            mHandler.post(new ExecuteResult(result, data));
        }
    }

    @Override
    public void onFailure(String url, Call call, IOException e) {
        if (!call.isCanceled()) {
            mHandler.post(new ExecuteResult(new Result(UrlConst.STATUS_ERROR), null));
        }
    }

    @Override
    public void onReceive(Intent intent, String action) {
        if (isFinishing()) return;
        if (action != null) {
            if (action.equals("action_new_message")) {
                updateUnreadMessage();
                refreshList();
                UIUtils.scrollToEnd(lv_messages);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ib_speak:
                if (bn_speak.getVisibility() != View.VISIBLE) {
                    et_message.setVisibility(View.GONE);
                    bn_send.setVisibility(View.GONE);
                    bn_speak.setVisibility(View.VISIBLE);
                    et_message.clearFocus();
                    ib_speak.setImageResource(R.drawable.bn_keyboard);
                } else {
                    bn_speak.setVisibility(View.GONE);
                    bn_send.setVisibility(View.VISIBLE);
                    et_message.setVisibility(View.VISIBLE);
                    et_message.requestFocus();
                    ib_speak.setImageResource(R.drawable.bn_mic);
                    UIUtils.openInputMethod(et_message);
                }
                break;

            case R.id.bn_send:
                sendTextMessage();
                break;

            case R.id.ib_plus:
                if (vg_plus.getVisibility() != View.VISIBLE) {
                    et_message.clearFocus();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vg_plus.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                } else vg_plus.setVisibility(View.GONE);
                break;

            case R.id.ib_font:
                selectFont();
                break;

            case R.id.ib_color:
                selectColor();
                break;

            case R.id.ib_image:
                ImagePicker.picker(this);
                break;

            case R.id.ib_camera:
                // CameraPicker.picker returns false when it cannot start, and that case shows the
                // permission and storage box.
                if (!CameraPicker.picker(this))
                    ShowUtils.msgBox("没有相机和存储权限，请确定内置SD卡是否挂载");
                break;

            case R.id.ib_file:
                FilePicker.picker(this);
                break;

            case R.id.ib_url:
                showSendUrlDlg();
                break;

        }
    }

    private void showSendUrlDlg() {
        SendUrlDlg mSendUrlDlg = new SendUrlDlg(this);
        mSendUrlDlg.setOnUrlCallback(this);
        mSendUrlDlg.show();
    }

    @Override
    public void onUrl(String url, int minute) {
        Message message = new Message(MessageConst.TYPE_URL, url, "", "", Integer.valueOf(minute));
        manager.sendMessage(contactIdList, message, MessageActivity.this);
    }

    /**
     * mTextAttr is the same object as MessageSettings.mTextAttr (see initSettings). The font and
     * color callbacks change the shared settings, persist them, and then restyle the input box.
     */
    private void selectFont() {
        FontPickerDialog dialog = new FontPickerDialog(this, mTextAttr, this);
        dialog.show();
    }

    private void selectColor() {
        ColorPickerDialog dialog = new ColorPickerDialog(this, MessageSettings.mTextAttr.fontColor, "", this);
        dialog.show();
    }

    //颜色选择
    @Override
    public void colorChanged(int color) {
        mTextAttr.fontColor = color;
        MessageSettings.saveTextSettings();
        updateInputTextStyle();
    }

    @Override
    public void onFontOk(float size, boolean bold, boolean italic) {
        mTextAttr.fontSize = size;
        mTextAttr.fontBold = bold;
        mTextAttr.fontItalic = italic;
        MessageSettings.saveTextSettings();
        updateInputTextStyle();
    }

    @Override
    public void onClose(Object object) {
        cancelAllCall();
    }

    @Override
    public void onDownload(FileInfo info, int result) {
        android.os.Message msg = new android.os.Message();
        msg.what = WHAT_DOWNLOAD_DATA_END;
        msg.obj = info;
        msg.arg1 = result;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onImageClick(int position, File file) {
        if (file != null && file.exists()) {
            showImageFile(file);
        }
    }

    /**
     * Decodes the image no larger than the screen size and shows it in a dialog. A failed decode
     * shows a load-failed box.
     */
    public void showImageFile(File file) {
        Point pt = Utils.getScreenSize(this);
        Bitmap bitmap = ImageUtils.loadBitmap(file, pt.x, pt.y);
        if (bitmap != null) {
            new PictureDialog(this, bitmap, file).show();
        } else ShowUtils.msgBox("加载失败");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.lv_messages:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (et_message.isFocused()) {
                        et_message.clearFocus();
                    }
                    if (vg_plus.getVisibility() == View.VISIBLE) {
                        vg_plus.setVisibility(View.GONE);
                    }
                }
                break;

            case R.id.bn_speak:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startSpeak();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopSpeak();
                }
                break;
        }
        return false;
    }

    /**
     * A new recorder is created for every press, so each recording is independent.
     */
    private void startSpeak() {
        bn_speak.setTextColor(Color.WHITE);
        showSpeaking(true);
        mSpeakerManager = new SpeakerManager();
        mSpeakerManager.start();
        isSpeakBegin = true;
    }

    /**
     * Only a recording of at least one second whose file exists gets uploaded. Otherwise a box
     * explains why nothing was sent.
     */
    private void stopSpeak() {
        bn_speak.setTextColor(Color.BLACK);
        showSpeaking(false);

        if (mSpeakerManager != null) {
            mSpeakerManager.stop();
            if (mSpeakerManager.isTimeTooShort()) {
                ShowUtils.msgBox("录制时间不能小于1秒");
            } else {
                File file = mSpeakerManager.getSoundFile();
                if (file != null && file.exists()) {
                    sendSpeak(file, mSpeakerManager.getSoundTime());
                } else {
                    ShowUtils.msgBox("录制失败！请确定是否有录音权限以及存储空间是否已满");
                }
            }
        }
        isSpeakBegin = false;
    }

    /**
     * Shows the recording animation while the button is held, starting or stopping the drawable
     * only when its state differs.
     */
    private void showSpeaking(boolean isBegin) {
        iv_speak.setVisibility(isBegin ? View.VISIBLE : View.INVISIBLE);
        AnimationDrawable drawable = (AnimationDrawable) iv_speak.getDrawable();
        if (drawable != null) {
            if (isBegin) {
                if (!drawable.isRunning()) drawable.start();
            } else if (drawable.isRunning()) drawable.stop();
        }
    }

    /**
     * Uploads the clip with its length as the FileInfo extra. uploadCallback copies that length
     * into the message attributes.
     */
    private void sendSpeak(File file, long soundTime) {
        HttpManager mHttpManager = HttpManager.getInstance();
        mWaitDlg = new ProgressLoopDlg(this, "正在发送...");
        mWaitDlg.setOnDialogListener(MessageActivity.this);
        mWaitDlg.show();
        int fileLen = (int) FileUtils.getFileLen(file);
        FileInfo info = new FileInfo(MessageConst.TYPE_AUDIO, file, fileLen, Long.valueOf(soundTime));
        uploadCall = mHttpManager.uploadFile(MessageConst.TYPE_AUDIO, file, uploadCallback, null, info);
    }

    @Override
    public void onItemClick(int position) {
        MessageRecorder recorder = mMessageList.get(position);
        if (recorder != null && recorder.message.type == MessageConst.TYPE_FILE) {
            if (MessageUtils.isLocalFile(recorder.message.content)) {
                if (!ShellUtils.openFile(this, MessageUtils.getMessageForFile(recorder))) {
                    ShowUtils.msgBox("找不到该文件");
                }
            } else if (!recorder.isSendOut) {
                downloadFile(recorder, new OnDownloadCallback() {
                    @Override
                    public void onDownload(FileInfo info, int result) {
                        android.os.Message msg = mHandler.obtainMessage(WHAT_DOWNLOAD_FILE_END);
                        msg.obj = info;
                        msg.arg1 = result;
                        mHandler.sendMessage(msg);
                    }
                });
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() == 0) {
            setInputState(false);
        } else setInputState(true);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            vg_plus.setVisibility(View.GONE);
        } else UIUtils.closeInputMethod(et_message);
    }

    @Override
    public void onUrlClick(String url, int position) {
        if (url != null) {
            AppUtils.runUri(this, url);
        }
    }

    /**
     * Runs on the main thread. It closes the send dialogs, then sends a success with an outgoing
     * Message to sendSuccess, shows the login prompt for STATUS_UNLOGIN, and shows the send-failed
     * box for anything else.
     */
    private class ExecuteResult implements Runnable {
        private Result result;
        private Object param;

        public ExecuteResult(Result result, Object param) {
            this.result = result;
            this.param = param;
        }

        @Override
        public void run() {
            if (mProgressDlg != null) mProgressDlg.cancel();
            if (mWaitDlg != null) mWaitDlg.cancel();

            switch (result.code) {
                case UrlConst.STATUS_SUCCESS:
                    MessageRecorder messageRecorder = (MessageRecorder) result.data;
                    if (param instanceof Message) {
                        Message message = (Message) param;
                        sendSuccess(messageRecorder, message);
                    }
                    break;

                case UrlConst.STATUS_UNLOGIN:
                    ShowUtils.msgBox(R.string.this_user_unlogin_and_please_login);
                    break;

                default:
                    ShowUtils.msgBox("发送失败");
                    break;
            }

        }
    }

    private void sendSuccess(MessageRecorder msgRecorder, Message msg) {
        if (msg.type == MessageConst.TYPE_TEXT) {
            et_message.setText("");
            et_message.requestFocus();
        } else if (msg.type == MessageConst.TYPE_FILE || msg.type == MessageConst.TYPE_IMAGE
                || msg.type == MessageConst.TYPE_AUDIO) {
            FileAttr attr = MessageUtils.parseFileAttr(msg.attr);
            if (msg.type != MessageConst.TYPE_AUDIO)
                msg.content = "local://" + attr.filePath;
            else msg.content = "local://" + new File(attr.filePath).getName();
        }

        MessageRecorder mr = new MessageRecorder();
        mr.time = msgRecorder.time;
        mr.messageId = msgRecorder.messageId;
        mr.clientId = contactIdList;
        mr.isSendOut = true;
        mr.isRead = true;
        mr.message = msg;

        MessageDB.newMessageRecord(mr);
        mMessageList.add(mr);
        refreshList();
        UIUtils.scrollToEnd(lv_messages);
        if (contacts.size() == 1) SessionUtils.newSession(mr.clientId);
    }


    /**
     * Skips redrawing while finishing, and before initData has created the adapter.
     */
    private synchronized void refreshList() {
        if (!isFinishing())
            if (mMessageRvwAdapter != null) mMessageRvwAdapter.notifyDataSetChanged();
    }

    public Contact getContact() {
        return mContact;
    }

    public List<Contact> getContacts() {
        return contacts;
    }


    private void initSettings() {
        mTextAttr = MessageSettings.mTextAttr;
        updateInputTextStyle();
    }

    /**
     * Applies the saved color, style flags and size (in sp) to the input box.
     */
    private void updateInputTextStyle() {
        et_message.setTextColor(mTextAttr.fontColor);
        et_message.setTypeface(Typeface.defaultFromStyle(UIUtils.getFontAttr(mTextAttr)));
        et_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextAttr.fontSize);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean back = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasToolbar()) {
                vg_plus.setVisibility(View.GONE);
            } else back = super.onKeyDown(keyCode, event);
        } else back = super.onKeyDown(keyCode, event);
        return back;
    }

    private boolean hasToolbar() {
        return vg_plus.getVisibility() == View.VISIBLE;
    }

    private boolean hasInputMessage() {
        return et_message.length() != 0;
    }

    /**
     * 选择文件回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FilePicker.onActivityResult(this, requestCode, resultCode, data, this);
        ImagePicker.onActivityResult(this, requestCode, resultCode, data, this);
        CameraPicker.onActivityResult(this, requestCode, resultCode, data, this);
    }

    /**
     * Finds a view and casts it to whatever type the caller assigns it to.
     */
    protected <T extends View> T $(int resId) {
        return (T) super.findViewById(resId);
    }

    /**
     * The message content is the server file id, and the attributes give the expected size. The
     * save folder comes from the sender's user name. Only the last segment of the title is used as
     * the save name, so "../../x.doc" is saved as x.doc inside that folder, and empty, "." or ".."
     * names are refused. The progress dialog is shown before the request starts, because
     * readStream treats its dismissal as a cancel.
     */
    public void downloadFile(MessageRecorder recorder, OnDownloadCallback onDownloadCallback) {
        FileAttr attr = MessageUtils.parseFileAttr(recorder.message.attr);
        long fileLen = attr.fileSize;
        String fileId = recorder.message.content;
        String userName = MessageDB.getUserNameByUserId(recorder.clientId);
        File filesDir = UserDataUtils.getContactFilesDir(userName);
        if (!FileUtils.hasPath(filesDir)) {
            ShowUtils.msgBox("无法访问SD卡！请确定是否挂载以及是否有权限");
            return;
        }
        if (fileLen > MessageConst.MAX_FILE_SIZE) {
            ShowUtils.msgBox("文件太大，服务器无法处理请求");
            return;
        }

        String saveName = new File(recorder.message.title).getName();
        if (saveName.isEmpty() || saveName.equals(".") || saveName.equals("..")) {
            ShowUtils.msgBox("下载失败");
            return;
        }

        mDownloadProgressDlg = new ProgressDlg(MessageActivity.this);
        mDownloadProgressDlg.show();
        File saveFile = new File(filesDir, saveName);
        FileInfo fileInfo = new FileInfo(fileId, saveFile, (int) fileLen, recorder, onDownloadCallback);
        HttpManager mHttpManager = HttpManager.getInstance();
        downloadCall = mHttpManager.downloadFile(fileId, downloadCallback, fileInfo);

    }

    @Override
    public void onProgress(long totalBytes, long remainingBytes, boolean done, File file) {
        long sentBytes = totalBytes - remainingBytes;
        final long progress = sentBytes * 100 / totalBytes;

        if (progress >= 0 && progress <= 99 && !isFinishing()) {
            mProgressDlg.setProgress((int) progress);
            mProgressDlg.setMessage("正在发送... " + progress + "%    " + file.getName());
        }
    }

    /**
     * Cancels every tracked request and stops the latest background download thread.
     */
    private void cancelAllCall() {
        if (sendMsgCall != null) sendMsgCall.cancel();
        if (uploadCall != null) uploadCall.cancel();
        if (sendFileCall != null) sendFileCall.cancel();
        if (downloadCall != null) downloadCall.cancel();
        if (mDownloadRunnable != null) mDownloadRunnable.stopDownload();
        if (mDownloadThread != null) mDownloadThread.interrupt();
    }

    public void cancelProgress() {
        if (mDownloadProgressDlg != null) mDownloadProgressDlg.cancel();
    }

    /**
     * Tells the server a file was received. The reply is ignored either way.
     */
    public void notifyFileDownload(String fileId) {
        manager.notifyFileReceived(fileId, new com.fenviro.teacher.net.http.Callback() {

            @Override
            public void onResponse(String url, Call call, Response response, Object data) {

            }

            @Override
            public void onFailure(String url, Call call, IOException e) {

            }
        });
    }

    public String getContactIdList() {
        return contactIdList;
    }

    public static MessageActivity getInstance() {
        return instance;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageUtils.unregisterMessageReceiver(this, mMessageReceiver);
        cancelAllCall();
        if (mMusicPlayer != null) mMusicPlayer.release();
        contactIdList = null;
        instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveMsgDraft();
    }

    /**
     * 保存未发送的草稿
     */
    private void saveMsgDraft() {
        // The draft is keyed by the id list, and empty input clears any saved draft instead of
        // storing an empty one.
        if (hasInputMessage()) {
            ContactData data = new ContactData(contactIdList, getInputMessage());
            ContactDataDB.saveContactData(data);
        } else ContactDataDB.clearContactMsgDraft(contactIdList);
    }

    private void readMsgDraft() {
        // Restores the draft only when one was saved for this id list.
        ContactData data = ContactDataDB.findContactData(contactIdList);
        if (data != null) {
            setInputMessage(data.msgDraft);
        }
    }

    private void setInputMessage(String msg) {
        et_message.setText(msg);
    }

    private String getInputMessage() {
        return et_message.getText().toString();
    }
}
