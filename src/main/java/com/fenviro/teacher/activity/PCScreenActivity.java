/*
 * Shows a PC's desktop, streamed over the LAN, on a full-screen SurfaceView and sends touches back
 * to the PC as mouse commands. Once the surface exists, one thread listens on a TCP server port
 * and decodes each accepted connection's stream as one bitmap, which it draws scaled to fit the
 * screen. A second thread connects to the PC's send port every second with "test\n"; when a
 * connection fails, it releases and finishes the screen. Each draw records the picture's size and
 * position, and the touch handler uses them to turn touch coordinates into fractions of the
 * picture for "mouse_pc_down", "mouse_pc_move" and "mouse_pc_up". A Timer sends a right click 600
 * ms after a press unless the finger moves or lifts first.
 */
package com.fenviro.teacher.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.lan.LANService;
import com.fenviro.teacher.net.lan.screen.ThreadUtils;
import com.fenviro.teacher.util.Controller;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class PCScreenActivity extends AppCompatActivity implements SurfaceHolder.Callback, View.OnTouchListener {

    private static final String TAG = "fly";
    /**
     * Port the PC connects to when it pushes frames; it is read once, when the class loads.
     */
    private static final int DESKTOP_PORT = LANService.getPcDesktopTcpPort();
    /**
     * Pixel tolerance shared by double-tap matching and move detection.
     */
    private static final int OFFSET = 10;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private ServerSocket mServerSocket;
    /**
     * Set as the canvas draw filter so that scaled frames are drawn with bitmap filtering and
     * antialiasing.
     */
    private PaintFlagsDrawFilter mDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Position of the last press; a second press within 400 ms and OFFSET pixels keeps the earlier
     * value, so both presses report identical coordinates.
     */
    private Point downPoint = new Point();
    /**
     * Drawn frame size and top-left corner in canvas pixels; drawBitmap writes them on the
     * receiver thread and the touch handler reads them.
     */
    private Point imageSize = new Point();
    private Point imagePos = new Point();
    private ImageView iv_close;
    /**
     * One timer thread runs every long-press task; onDestroy cancels it.
     */
    private Timer mTimer = new Timer();
    private TimerTask mTimerTask = null;
    private String ip;
    /**
     * Volatile because release sets it on one thread while both worker threads poll it.
     */
    private volatile boolean isBreak;//线程中断标志
    private boolean moveFlag;//屏幕执行move操作标志
    private long lastClickTime;//上一次点击的时间
    private boolean longPressFlag;//长按标志
    private boolean isStarted;//接收和维持连接的线程已启动

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dbg.print("onCreate...");
        // Window features must be requested before setContentView, so initParams has to come
        // first.
        initParams();
        setContentView(R.layout.activity_pc_screen);
        initSystemUI();
        initIP();
        initView();
    }

    /**
     * Runs once, from surfaceCreated, so frames and touches are only handled after a surface
     * exists.
     */
    private void initData() {
        initReceiver();
        mSurfaceView.setOnTouchListener(this);
    }

    private void initIP() {
        Intent intent = getIntent();
        if (intent != null) {
            ip = intent.getStringExtra("ip");
        }
    }

    private void notifyStart() {
        send("start_sync_pc");
    }

    private void notifyStop() {
        send("stop_sync_pc");
    }

    private void initReceiver() {
        isBreak = false;
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (isRunning()) {
                    try {
                        // The server socket is created lazily, and "start_sync_pc" is sent only
                        // after it is bound, so the PC is told to start once the port is
                        // listening.
                        if (mServerSocket == null) {
                            mServerSocket = new ServerSocket(DESKTOP_PORT);
                            notifyStart();
                        }
                        while (isRunning()) {
                            // Each accepted connection carries exactly one image: the stream is
                            // decoded to its end, and try-with-resources closes the socket before
                            // the next accept; undecodable data yields null and is skipped.
                            try (Socket socket = mServerSocket.accept()) {
                                Dbg.print("connect");
                                InputStream in = socket.getInputStream();
                                Bitmap bitmap = BitmapFactory.decodeStream(in);
                                if (bitmap != null) {
                                    Dbg.print("bitmap=" + bitmap.getWidth());
                                    drawBitmap(bitmap);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        if (isBreak) {
                            break;
                        }
                    }
                    // A true result from sleepSecond also ends the receiver loop.
                    if (ThreadUtils.sleepSecond(1))
                        break;
                }
            }
        }.start();

        //每1秒维持一次连接
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Each pass opens a fresh connection to the PC's send port, writes one line and
                // closes it. The first failure breaks out of the loop, which then releases and
                // finishes, so losing the PC closes this screen.
                while (isRunning()) {
                    Socket socket = null;
                    try {
                        socket = new Socket(ip, LANService.getSendPort());
                        OutputStream out = socket.getOutputStream();
                        out.write("test\n".getBytes());
                        out.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    } finally {
                        try {
                            socket.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ThreadUtils.sleepSecond(1);
                }
                // release also sets isBreak, which stops the receiver thread.
                release();
                finish();
            }
        }.start();
    }

    private void send(String message) {
        // Without an ip, messages are dropped silently.
        if (ip != null)
            Controller.send(ip, LANService.getSendPort(), message);
    }

    private boolean isRunning() {
        // Thread.interrupted clears the calling thread's interrupt status, so only the first check
        // after an interrupt sees it.
        return !Thread.interrupted() && !isBreak;
    }

    /**
     * Called on the receiver thread. Whenever the holder is set, the bitmap is recycled after
     * drawing or when no canvas is available, so callers must not reuse it.
     */
    public void drawBitmap(Bitmap bitmap) {
        if (mSurfaceHolder != null && bitmap != null) {
            Canvas canvas = mSurfaceHolder.lockCanvas();
            if (canvas == null) {
                // the surface is gone: the frame is dropped
                bitmap.recycle();
                return;
            }
            // The black fill leaves bars around a frame whose aspect ratio differs from the
            // screen's.
            canvas.drawColor(Color.BLACK);
            canvas.setDrawFilter(mDrawFilter);

            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();
            // Example: a 1920x1080 frame on a 1280x800 canvas has ratio 1.78 > 1.6, so it is drawn
            // at 1280x720 with its corner at (0,40).
            imageSize = getZoomSize(imageWidth, imageHeight, canvasWidth, canvasHeight);
            imagePos = new Point((canvasWidth - imageSize.x) / 2, (canvasHeight - imageSize.y) / 2);
            Rect rect = new Rect(0, 0, imageWidth, imageHeight);
            RectF rectF = new RectF(imagePos.x, imagePos.y, imagePos.x + imageSize.x, imagePos.y + imageSize.y);
            canvas.drawBitmap(bitmap, rect, rectF, null);
            mSurfaceHolder.unlockCanvasAndPost(canvas);
            bitmap.recycle();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Dbg.print("onConfigurationChanged...");
        // Clearing runs on a separate thread; the next frame is laid out for the new canvas size.
        clearCanvas();
    }

    private void clearCanvas() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                clearDraw();
            }
        }.start();
    }

    /**
     * Filling with TRANSPARENT in SRC mode replaces every pixel, leaving the surface fully
     * transparent rather than black.
     */
    private void clearDraw() {
        if (mSurfaceHolder != null) {
            Canvas canvas = null;
            try {
                canvas = mSurfaceHolder.lockCanvas(null);
                if (canvas != null) {
                    // Clear the canvas completely
                    canvas.drawColor(Color.BLACK);

                    // Clear the draw overlay
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }


    /**
     * Fits width x height inside maxWidth x maxHeight while keeping the aspect ratio, and
     * truncates the computed side. Example: 1024x768 (1.33) on 1280x800 (1.6) fills the height,
     * giving 800 high and 1066 wide (1066.67 truncated).
     */
    private Point getZoomSize(int width, int height, int maxWidth, int maxHeight) {
        int zoomWidth, zoomHeight;

        float imageAspectRatio = (float) width / height;
        float canvaAspectRatio = (float) maxWidth / maxHeight;

        if (imageAspectRatio > canvaAspectRatio) {
            zoomWidth = maxWidth;
            zoomHeight = (int) (maxWidth / imageAspectRatio);
        } else {
            zoomHeight = maxHeight;
            zoomWidth = (int) (maxHeight * imageAspectRatio);
        }
        return new Point(zoomWidth, zoomHeight);
    }

    private void initView() {
        mSurfaceView = (SurfaceView) findViewById(R.id.mSurfaceView);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setKeepScreenOn(true);
        // Registering the callback lets surfaceCreated start the worker threads.
        mSurfaceHolder.addCallback(this);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button follows the same teardown as a lost connection.
                release();
                finish();
            }
        });
    }

    private void initParams() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initSystemUI() {
        // Sticky immersive mode hides the navigation bar; onWindowFocusChanged applies it again
        // when focus returns.
        int uFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uFlags);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            initSystemUI();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Dbg.print("surfaceCreated");
        // drawBitmap and clearDraw draw through the holder stored here.
        mSurfaceHolder = holder;
        // the threads outlive the surface: a surface created again keeps them
        if (!isStarted) {
            isStarted = true;
            initData();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Dbg.print("ScreenActivity onDestroy");
        // The timer cancel drops any pending right click.
        release();
        mTimer.cancel();
    }

    private void release() {
        // The flag is set before the socket is closed, so the receiver's catch block sees it when
        // accept fails and exits instead of retrying.
        isBreak = true;
        notifyStop();
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
                mServerSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return touchEvent(event);
    }

    private boolean touchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                boolean flag = false;
                // A press counts as the second tap of a double tap when it comes within 400 ms of
                // the previous press and within OFFSET pixels of it; lastClickTime is updated on
                // every press.
                if (Utils.sysTime() - lastClickTime <= 400) {
                    int mx = (int) event.getX() - downPoint.x;
                    int my = (int) event.getY() - downPoint.y;

                    if (Math.abs(mx) <= OFFSET && Math.abs(my) <= OFFSET) {
                        flag = true;
                    }
                }
                if (!flag) {
                    downPoint.x = (int) event.getX();
                    downPoint.y = (int) event.getY();
                }
                lastClickTime = Utils.sysTime();

                // Dividing by size minus 1 maps the first pixel to 0 and the last to 1. Example: a
                // frame at (0,40) sized 1280x720 with a press at (640,400) gives fx = 640/1279 ≈
                // 0.5004 and fy = 360/719 ≈ 0.5007. The floats are appended straight after the
                // prefix, joined by "&", and presses in the bars give values outside 0..1.
                float fx = (float) (downPoint.x - imagePos.x) / (imageSize.x - 1);
                float fy = (float) (downPoint.y - imagePos.y) / (imageSize.y - 1);
                send("mouse_pc_down" + fx + "&" + fy);
                longClickTimer();
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();
                int mx = x - downPoint.x;
                int my = y - downPoint.y;
                // Moving OFFSET pixels or more from the press turns on moveFlag for the rest of
                // the gesture and cancels the pending right click; smaller jitter sends nothing.
                if (Math.abs(mx) >= OFFSET || Math.abs(my) >= OFFSET) {
                    moveFlag = true;
                    cancelLongClickTimer();
                }
                if (moveFlag) {
                    // Moves report the current finger position, not downPoint.
                    fx = (float) ((int) event.getX() - imagePos.x) / (imageSize.x - 1);
                    fy = (float) ((int) event.getY() - imagePos.y) / (imageSize.y - 1);
                    send("mouse_pc_move" + fx + "&" + fy);
                }
                break;
            case MotionEvent.ACTION_UP:
                cancelLongClickTimer();
                x = (int) event.getX();
                y = (int) event.getY();
                mx = x - downPoint.x;
                my = y - downPoint.y;
                // Every lift sends "mouse_pc_up", and moveFlag is reset for the next gesture.
                send("mouse_pc_up");
                moveFlag = false;
                break;
        }
        return true;
    }

    /**
     * Sends the right click from the timer thread 600 ms after a press, unless a move of OFFSET
     * pixels or a lift cancels it first.
     */
    private void longClickTimer() {
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                send("mouse_pc_right_click");
            }
        };
        mTimer.schedule(mTimerTask, 600);
    }

    /**
     * Does nothing when no task is pending; clearing the field makes a second cancel a no-op.
     */
    private void cancelLongClickTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }
}
