/*
 * A bound Android service that links this device with a PC and with student devices over the local
 * network. start() sets up the UDP side: it broadcasts the user id for students and listens both
 * for PC host broadcasts and for student UDP messages, passing each to a listener the caller
 * registered. After init() gets screen-capture permission, startRecordScreen() opens a TCP server
 * for PC messages, queues control messages to the PC on a single-thread executor, and streams the
 * screen through TransferScreen. Each line the PC sends back is posted through mHandler to the
 * message listener. stopRecordScreen() and onDestroy() take these pieces down.
 */
package com.fenviro.teacher.net.lan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.RequiresApi;

import com.fenviro.teacher.consts.RequestCode;
import com.fenviro.teacher.net.beans.Host;
import com.fenviro.teacher.net.http.UserUtils;
import com.fenviro.teacher.net.lan.screen.OrientationChangeReceiver;
import com.fenviro.teacher.net.lan.screen.ScreenSettings;
import com.fenviro.teacher.net.lan.screen.ThreadUtils;
import com.fenviro.teacher.net.lan.screen.TransferScreen;
import com.fenviro.teacher.net.lan.screen.UDPBroadcastReceive;
import com.fenviro.teacher.net.lan.screen.UDPBroadcastSend;
import com.fenviro.teacher.net.lan.screen.UDPReceive;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.NetUtils;
import com.fenviro.teacher.util.ShowUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LANService extends Service implements OrientationChangeReceiver.OnOrientationChangedListener,
        UDPBroadcastReceive.OnReceiveHostListener {
    private static final String TEST_IP = "192.168.199.123";
    /**
     * The ports run from 16390 to 16399. The PC broadcast, screen, PC send/receive, student
     * broadcast and student UDP ports are used directly here. The other ports are only exposed
     * through the static getters at the end.
     */
    private static final int PC_BROADCAST_PORT = 16390;
    private static final int SCREEN_PORT = 16391;
    private static final int PC_SEND_TCP_PORT = 16392;
    private static final int PC_RECEIVE_TCP_PORT = 16393;
    private static final int PC_DESKTOP_TCP_PORT = 16394;
    private static final int STUDNET_BROADCAST_PORT = 16395;
    private static final int STUDENT_RECEIVE_UDP_PORT = 16396;
    private static final int VIEW_SCREEN_TCP_PORT = 16397;
    private static final int STUDENT_RECEIVE_TCP_PORT = 16398;
    private static final int STUDNET_SEND_TCP_PORT = 16399;

    private static final int MONITOR_INTERVAL = 200;

    /**
     * stopRunning() sets breakFlag and interrupts mNotifyThread, and isRunning() reports the
     * inverse of the flag.
     */
    private Thread mNotifyThread;
    private boolean breakFlag;

    private ServerSocket mStudentServerSocket;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, which is
     * the main thread. So listener callbacks run there and not on the socket threads.
     */
    private Handler mHandler = new Handler() {
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what == 0 is handled, and it matches the code ReceiveThread uses in
            // obtainMessage.
            switch (msg.what) {
                case 0:
                    String data = (String) msg.obj;
                    if (onReceiveMessageListener != null) {
                        onReceiveMessageListener.onMessage(data);
                    }
            }
        }
    };


    private String message;

    /**
     * These hold the accepted capture-permission result, so a later init() can rebuild the
     * projection without asking the user again.
     */
    private int mResultCode;
    private Intent mResultData;
    private MediaProjectionManager mMediaProjectionManager;
    private MediaProjection mMediaProjection;
    private TransferScreen mTransferScreen;

    private Activity mActivity;
    private OrientationChangeReceiver mOrientationChangeReceiver;
    private UDPBroadcastReceive mUDPBroadcastReceive;
    private UDPBroadcastReceive.OnReceiveHostListener onReceiveHostListener;


    private ServerSocket receiveSocket;
    private ExecutorService mExecutorService;
    private String serverIP;
    private UDPReceive.OnUDPReceiveListener onUDPReceiveListener;
    private UDPReceive mUdpReceive;
    private UDPBroadcastSend mUdpBroadcastSend;
    private OnReceiveMessageListener onReceiveMessageListener;

    /**
     * Each bind returns a new binder. Its only job is to hand the caller this service instance, so
     * it works only for clients in the same process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    /**
     * Lets a bound client call the service's public methods directly.
     */
    public class MyBinder extends Binder {
        public LANService getInstance() {
            return LANService.this;
        }
    }

    /**
     * Relays hosts found by UDPBroadcastReceive to the outside listener. A host is dropped if no
     * listener is set.
     */
    @Override
    public void onReceiveHost(Host host) {
        if (onReceiveHostListener != null) {
            onReceiveHostListener.onReceiveHost(host);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Dbg.print("Service onCreate");
    }

    /**
     * Any earlier executor is shut down, so calling start() again does not leave an idle worker
     * thread behind.
     */
    public void start() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
        }
        // A single thread makes queued sendMsg tasks run one at a time in submission order, so the
        // PC receives control messages in the order they were sent.
        mExecutorService = Executors.newSingleThreadExecutor();
        initStudentBroadcast();

        mUDPBroadcastReceive = new UDPBroadcastReceive(PC_BROADCAST_PORT);
        mUDPBroadcastReceive.setOnReceiveHostListener(this);
        mUDPBroadcastReceive.start();

        mUdpReceive = new UDPReceive(STUDENT_RECEIVE_UDP_PORT);
        // The listener is read at this point, so setOnUDPReceiveListener must be called before
        // start() to reach this receiver.
        mUdpReceive.setOnUDPReceiveListener(onUDPReceiveListener);
        mUdpReceive.start();
    }

    /**
     * Starts the student-facing UDP broadcaster and has it announce the current user id.
     */
    private void initStudentBroadcast() {
        mUdpBroadcastSend = new UDPBroadcastSend(STUDNET_BROADCAST_PORT);
        mUdpBroadcastSend.start();
        /* 广播ID */
        mUdpBroadcastSend.startBroadcast(UserUtils.getUserId());
    }

    private boolean isRunning() {
        return !breakFlag;
    }

    private void stopRunning() {
        breakFlag = true;
        if (mNotifyThread != null) {
            mNotifyThread.interrupt();
        }
    }

    /**
     * True only after a projection has been obtained and on KitKat or later.
     */
    public boolean isScreenInitialized() {
        return mMediaProjection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Precondition: start() must have run, or sendMsg drops every message, and
     * isScreenInitialized() should be true, because runRecorder passes mMediaProjection on. This
     * method always returns true.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean startRecordScreen(String ip) {
        // This is set first because the queued sendMsg tasks and runRecorder read serverIP when
        // they run.
        serverIP = ip;
        createReceiveSocket();
        if (ScreenSettings.smoothZoom) {
            sendMsg("open_smooth_zoom");
        } else {
            sendMsg("close_smooth_zoom");
        }
        // The zoom setting is queued before the start command, so the PC gets it before recording
        // begins.
        sendMsg("start_record_screen");
        runRecorder();
        return true;
    }

    /**
     * Runs on its own thread. It first tries every second to bind the PC receive port, for example
     * while an earlier socket is still releasing it. It then accepts connections until
     * destroyReceiveSocket closes or clears the socket.
     */
    private void createReceiveSocket() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (true) {
                    try {
                        receiveSocket = new ServerSocket(PC_RECEIVE_TCP_PORT);  //建立一个连接
                        Dbg.print("创建消息连接成功");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        ThreadUtils.sleepSecond(1);
                    }

                }
                // A cached pool handles each connection on its own thread, so a slow client does
                // not hold up accept().
                ExecutorService mService = Executors.newCachedThreadPool();
                while (true) {
                    try {
                        for (; ; ) {
                            Socket socket = receiveSocket.accept();
                            mService.execute(new ReceiveThread(socket)); //开一个线程开接收数据
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // stop accepting once the socket has been closed
                        ServerSocket serverSocket = receiveSocket;
                        // A closed or cleared socket means a deliberate shutdown, so the thread
                        // ends. Any other error goes back to accept().
                        if (serverSocket == null || serverSocket.isClosed()) {
                            return;
                        }
                    }
                }

            }
        }.start();
    }

    private void destroyReceiveSocket() {
        if (receiveSocket != null) {
            try {
                receiveSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing the field after close lets the accept thread see that it should exit, and
            // lets the next start bind the port again.
            receiveSocket = null;
        }
    }


    /**
     * Handles one PC connection. It reads a single newline-terminated line, posts it to mHandler,
     * and always closes the socket, so the PC must open a new connection for each message.
     */
    private class ReceiveThread implements Runnable {
        Socket socket;

        public ReceiveThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream())); //创建接收数据缓冲器
                String msg = br.readLine();  //接收数据
                if (msg != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(0, msg));  //发送数据
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                NetUtils.close(socket);
            }
        }
    }


    /**
     * The stop command is queued to the PC before the local recorder is stopped.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void stopRecordScreen() {
        sendMsg("stop_record_screen");
        killRecorder();
        // the next start binds the PC's message port again
        destroyReceiveSocket();
    }

    /**
     * Opens a new TCP connection to serverIP for each message and ends it with "\n" to match
     * line-based framing. Errors are only logged.
     */
    private void sendMsg(final String message) {
        // With no executor, because start() was never called, the message is silently dropped.
        if (mExecutorService != null) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    Socket socket = null;
                    OutputStream out = null;
                    try {
                        socket = new Socket(serverIP, PC_SEND_TCP_PORT);
                        out = socket.getOutputStream();
                        out.write((message + "\n").getBytes());
                        out.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            out.close();
                            socket.close();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * 开始运行录屏程序
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void runRecorder() {
        // A new TransferScreen is built on each call, and it takes the display and quality values
        // ScreenSettings holds at that moment.
        mTransferScreen = new TransferScreen(mMediaProjection, serverIP, SCREEN_PORT)
                .setDisplay(ScreenSettings.screenDisplay)
                .setQuality(ScreenSettings.screenQuality);
        mTransferScreen.start();
    }

    /**
     * 停止录屏程序
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void killRecorder() {
        // Safe to call before any recording, since it does nothing when no TransferScreen exists.
        if (mTransferScreen != null) {
            mTransferScreen.stop();
        }
    }

    /**
     * Stores the activity used for the permission prompt and gets the projection manager once. Any
     * failure leaves the manager null, which skips the projection steps. It also registers the
     * orientation receiver.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void init(Activity activity) {
        mActivity = activity;
        if (mMediaProjectionManager == null) {
            try {
                mMediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            } catch (Throwable e) {
                mMediaProjectionManager = null;
            }
        }

        if (mMediaProjectionManager != null && mMediaProjection == null) {
            // A saved accepted result is reused. Otherwise the user is prompted, and the
            // projection is built later in onActivityResult.
            if (mResultCode != 0 && mResultData != null) {
                initMediaProjection();
            } else {
                requestCaptureIntent();
            }
        }
        mOrientationChangeReceiver = OrientationChangeReceiver.register(this);
        mOrientationChangeReceiver.setOnOrientationChangedListener(this);
    }

    /**
     * The result arrives in the activity's onActivityResult, which has to forward it to this
     * service's onActivityResult.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestCaptureIntent() {
        if (mActivity != null) {
            Intent intent = mMediaProjectionManager.createScreenCaptureIntent();
            if (intent != null) {
                mActivity.startActivityForResult(intent, RequestCode.REQUEST_CODE_GET_MEDIA_PROJECTION);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initMediaProjection() {
        mMediaProjection = mMediaProjectionManager.getMediaProjection(mResultCode, mResultData);
    }

    /**
     * Results for other request codes are ignored. If the user refuses, a message box is shown and
     * the prompt is raised again, so it repeats until the user accepts.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCode.REQUEST_CODE_GET_MEDIA_PROJECTION) {
            if (resultCode == Activity.RESULT_OK) {
                mResultCode = resultCode;
                mResultData = data;
                initMediaProjection();
            } else {
                ShowUtils.msgBox("取消屏幕服务将导致系统无法正常运行！请务必开启服务。");
                requestCaptureIntent();
            }

        }
    }

    /**
     * Closes the receive socket first so the accept thread exits. It then stops the recorder
     * before the projection it uses, shuts the executor down, and stops each UDP component.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyReceiveSocket();
        killRecorder();
        if (mMediaProjection != null) {
            mMediaProjection.stop();
        }
        if (mExecutorService != null) {
            mExecutorService.shutdown();
        }
        stopRunning();
        if (mUdpBroadcastSend != null) {
            mUdpBroadcastSend.stop();
        }
        if (mUDPBroadcastReceive != null) {
            mUDPBroadcastReceive.stop();
        }
        if (mUdpReceive != null) {
            mUdpReceive.stop();
        }
        OrientationChangeReceiver.unregister(this, mOrientationChangeReceiver);
        Dbg.print("Service onDestroy");
    }

    /**
     * Asks the active TransferScreen to reset its display when the screen rotates. Nothing happens
     * when no recording exists.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onOrientationChanged(int orientation) {
        Dbg.print("方向=" + orientation);
        if (mTransferScreen != null) {
            mTransferScreen.resetDisplay();
        }
    }

    /**
     * Receives the hosts passed on by onReceiveHost.
     */
    public void setOnReceiveHostListener(UDPBroadcastReceive.OnReceiveHostListener onReceiveHostListener) {
        this.onReceiveHostListener = onReceiveHostListener;
    }

    /**
     * Receives each line the PC sends, delivered on mHandler's thread.
     */
    public void setOnReceiveMessageListener(OnReceiveMessageListener onReceiveMessageListener) {
        this.onReceiveMessageListener = onReceiveMessageListener;
    }

    /**
     * Returns the same port as getPcSendTcpPort.
     */
    public static int getSendPort() {
        return PC_SEND_TCP_PORT;
    }

    public interface OnReceiveMessageListener {
        void onMessage(String data);
    }

    public void setOnUDPReceiveListener(UDPReceive.OnUDPReceiveListener onUDPReceiveListener) {
        this.onUDPReceiveListener = onUDPReceiveListener;
    }


    public static int getStudentSendTcpPort() {
        return STUDNET_SEND_TCP_PORT;
    }

    public static int getViewScreenPort() {
        return VIEW_SCREEN_TCP_PORT;
    }

    public static int getStudentReceivePort() {
        return STUDENT_RECEIVE_TCP_PORT;
    }

    public static int getPcSendTcpPort() {
        return PC_SEND_TCP_PORT;
    }

    public static int getPcDesktopTcpPort() {
        return PC_DESKTOP_TCP_PORT;
    }

}
