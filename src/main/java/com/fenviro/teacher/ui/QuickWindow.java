/*
 * Shows a small draggable floating button over other apps. Tapping it flips Config.isLockScr and
 * calls Controller.lockClass. All state is static, so a process has at most one such window,
 * guarded by isShown. show inflates the view, adds it to the WindowManager at the position stored
 * in Config and sets the lock icon. Dragging moves the window, and on release the new position is
 * saved through Config.putInt; a drag of more than 30 pixels counts as a move, so the tap that
 * follows the release is ignored.
 */
package com.fenviro.teacher.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.config.Config;
import com.fenviro.teacher.util.Controller;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.SystemUtils;
import com.fenviro.teacher.util.Utils;

public class QuickWindow {
    private static View mView = null;
    private static Context mContext;
    private static WindowManager mWindowManager = null;
    private static WindowManager.LayoutParams params;
    private static float x;
    private static float y;
    /**
     * Touch offset inside the view at ACTION_DOWN, so the same point of the window stays under the
     * finger while it is dragged.
     */
    private static float startX;
    private static float startY;
    /**
     * Screen position at ACTION_DOWN, which is the origin for the 30-pixel drag threshold.
     */
    private static float rawX;
    private static float rawY;
    private static ImageView iv_lock;
    private static boolean isShown;
    /**
     * Reset only on ACTION_DOWN, so after a drag it stays true through the click that follows
     * ACTION_UP.
     */
    private static boolean isMove = false;

    public static void show(Context context) {
        if (!isShown) {
            isShown = true;
            // The application context is kept so the static field does not hold on to the passed
            // context; setUpView still inflates with the passed context.
            mContext = context.getApplicationContext();
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            mView = setUpView(context);
            mView.setBackgroundResource(R.drawable.shape_window_quick);

            // 动态设置悬浮窗
            params = new WindowManager.LayoutParams();
            // TYPE_PHONE needs the overlay permission. Without it addView throws: the exception is
            // logged below and the window counts as not shown.
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            params.format = PixelFormat.RGBA_8888;   // 支持透明
            int SIZE, padding;
            // Tablets get a 60 dp square with 10 dp padding; other devices get 40 dp with 7 dp
            // padding.
            if (SystemUtils.isTabletDevice()) {
                SIZE = 60;
                padding = 10;
            } else {
                SIZE = 40;
                padding = 7;
            }
            padding = Utils.dip2px(mContext, padding);
            iv_lock.setPadding(padding, padding, padding, padding);
            params.width = Utils.dip2px(mContext, SIZE);
            params.height = Utils.dip2px(mContext, SIZE);
            params.gravity = Gravity.LEFT | Gravity.TOP;  //调整悬浮窗显示的实际位置为左上
            try {
                mWindowManager.addView(mView, params);
                // moveTo runs only after addView succeeds, because updateViewLayout needs a view
                // that is already attached.
                moveTo(Config.mQuickWindowX, Config.mQuickWindowY);
                updateLockIcon();
            } catch (Exception e) {
                e.printStackTrace();
                // isShown is reset on failure so a later show call can try again.
                isShown = false;
            }
        }
    }

    public static void cancel() {
        if (isShown) {
            try {
                mWindowManager.removeView(mView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // isShown is cleared even if removeView threw.
            isShown = false;
        }
    }

    /**
     * 更新锁定按钮
     */
    public static void updateLockIcon() {
        // iv_lock is set by setUpView, so this needs show to have run at least once.
        if (Config.isLockScr) {
            iv_lock.setImageResource(R.drawable.lock_green);
        } else {
            iv_lock.setImageResource(R.drawable.unlock_green);
        }
    }


    private static View setUpView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.quick_window, null);
        iv_lock = (ImageView) view.findViewById(R.id.iv_lock);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored after a drag; see isMove.
                if (!isMove) {
                    Config.isLockScr = !Config.isLockScr;//锁定或解锁
                    Controller.lockClass(mContext.getApplicationContext());
                }
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 记录按下时在视图内和屏幕上的坐标
                        startX = event.getX();
                        startY = event.getY();
                        rawX = event.getRawX();
                        rawY = event.getRawY();
                        Dbg.print("startX=" + startX, "startY=" + startY);
                        isMove = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 移动时取屏幕坐标
                        x = event.getRawX();
                        y = event.getRawY();
                        updateViewPosition();//更新浮动窗口位置
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a real drag saves the position, both into the Config fields that
                        // the next show reads and into stored settings.
                        if (isMove) {
                            Config.mQuickWindowX = params.x;
                            Config.mQuickWindowY = params.y;
                            Config.putInt("mQuickWindowX", params.x);
                            Config.putInt("mQuickWindowY", params.y);
                        }
                        startX = 0;
                        startY = 0;
                        break;
                    default:
                        break;
                }
                return false;//此处必须返回false，否则OnClickListener获取不到监听
            }
        });
        return view;
    }

    /**
     * 更新浮动窗口位置参数
     */
    private static void updateViewPosition() {
        // Distance from the ACTION_DOWN screen point. Movement of 30 px or less on both axes does
        // nothing, so small jitter during a tap neither moves the window nor blocks the click.
        int h = (int) (x - rawX);
        int v = (int) (y - rawY);
        if (Math.abs(h) > 30 || Math.abs(v) > 30) {
            isMove = true;
            // The window's top-left follows the finger minus the ACTION_DOWN offset. Example: down
            // at raw (200, 300) with offset (20, 15), then a move to (250, 300) gives h = 50 > 30,
            // so params become (230, 285). Math.abs makes both coordinates non-negative.
            params.x = Math.abs((int) (x - startX)); //更新浮动窗口位置参数
            params.y = Math.abs((int) (y - startY));
            mWindowManager.updateViewLayout(mView, params);  //刷新显示
        }
    }


    private static void moveTo(int x, int y) {
        // Needs mView attached and params set, as show does before calling this.
        params.x = x;
        params.y = y;
        mWindowManager.updateViewLayout(mView, params);  //刷新显示
    }

    public static boolean isOpen() {
        return isShown;
    }
}
