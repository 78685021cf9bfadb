/*
 * Turns the phone screen into a remote mouse for a PC on the local network. Each touch on the pad,
 * the two buttons or the wheel strip becomes a text command sent with Controller to the ip from
 * the intent and the TCP port LANService reports. onTouch routes each view's events: touchEvent
 * tells taps from drags by a 5-pixel threshold and streams relative moves, and wheelTouchEvent
 * emits scroll steps every 50 pixels. downPoint and prevPoint are shared state reset on
 * ACTION_DOWN, and moveFlag carries the drag decision from MOVE to UP.
 */
package com.fenviro.teacher.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.lan.LANService;
import com.fenviro.teacher.ui.CustomTitle;
import com.fenviro.teacher.util.Controller;

public class ControlActivity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Read once when the class loads, so every command goes to the same port for the life of the
     * process.
     */
    private static final int PORT = LANService.getPcSendTcpPort();
    /**
     * Pixels a finger may drift from the touch-down point before the gesture counts as a drag
     * rather than a tap.
     */
    private static final int OFFSET = 5;
    private String ip;
    private ViewGroup vg_move;
    private Button bn_left;
    private Button bn_right;
    private Button bn_wheel;
    private Point downPoint = new Point();
    private Point prevPoint = new Point();
    /**
     * Set on the first MOVE that crosses OFFSET and kept until ACTION_UP, so moves keep being sent
     * even if the finger drifts back near its start.
     */
    private boolean moveFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        new CustomTitle(this).addBack().setTitle("鼠标遥控器");
        vg_move = (ViewGroup) findViewById(R.id.vg_move);
        bn_left = (Button) findViewById(R.id.bn_left);
        bn_right = (Button) findViewById(R.id.bn_right);
        bn_wheel = (Button) findViewById(R.id.bn_wheel);
        initData();
        vg_move.setOnTouchListener(this);
        bn_left.setOnTouchListener(this);
        bn_right.setOnTouchListener(this);
        bn_wheel.setOnTouchListener(this);
    }

    private void initData() {
        // Read once in onCreate; a missing extra leaves ip null for every send.
        ip = getIntent().getStringExtra("ip");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every branch returns true, which consumes the events so ACTION_MOVE and ACTION_UP keep
        // arriving and the buttons' own touch handling does not run.
        boolean result = true;
        switch (v.getId()) {
            case R.id.vg_move:
                result = touchEvent(event);
                break;
            case R.id.bn_left:
                // Down and up go out as separate commands that track how long the finger stays on
                // the button; other actions such as MOVE send nothing.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    send("mouse_left_down");
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    send("mouse_left_up");
                }
                break;
            case R.id.bn_right:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    send("mouse_right_down");
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    send("mouse_right_up");
                }
                break;
            case R.id.bn_wheel:
                result = wheelTouchEvent(event);
                break;
        }
        return result;
    }

    private void send(String message) {
        Controller.send(ip, PORT, message);
    }

    private boolean touchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downPoint.x = (int) event.getX();
                downPoint.y = (int) event.getY();
                // prevPoint starts at the down point, so the first move sent after crossing OFFSET
                // carries the whole distance since touch-down.
                prevPoint.x = downPoint.x;
                prevPoint.y = downPoint.y;
                send("mouse_touch_down");
                break;
            case MotionEvent.ACTION_MOVE:
                int mx = (int) event.getX();
                int my = (int) event.getY();
                int dx = mx - downPoint.x;
                int dy = my - downPoint.y;
                // The threshold is measured from the touch-down point, not the last event. For
                // example, with a touch-down at (100,100), a move to (103,104) sends nothing, and
                // a later move to (106,100) sets moveFlag.
                if (Math.abs(dx) >= OFFSET || Math.abs(dy) >= OFFSET) {
                    moveFlag = true;
                }
                if (moveFlag) {
                    // Deltas are taken from the last sent position, so commands are relative.
                    // Continuing the example, the move to (106,100) gives fx=6 and fy=0 and sends
                    // mouse_touch_move6. With fy=3 and fx=-2 the packed value is 65536*3-2 =
                    // 196606, so a negative fx borrows from the upper part.
                    int fx = mx - prevPoint.x;
                    int fy = my - prevPoint.y;
                    // 纵向位移放在高16位，横向位移放在低位
                    send("mouse_touch_move" + (65536 * fy + fx));
                    // Advancing prevPoint after each send keeps consecutive deltas from
                    // overlapping.
                    prevPoint.x = mx;
                    prevPoint.y = my;
                }
                break;
            case MotionEvent.ACTION_UP:
                mx = (int) event.getX();
                my = (int) event.getY();
                dx = mx - downPoint.x;
                dy = my - downPoint.y;
                // A tap is an UP within OFFSET of the down point on both axes, and it sends a
                // click command.
                if (Math.abs(dx) < OFFSET && Math.abs(dy) < OFFSET) {
                    // 触发鼠标左键点击事件
                    send("mouse_touch_click");
                }
                // Reset here so the next gesture starts as a possible tap.
                moveFlag = false;
                break;
            default:
                break;
        }
        return true;
    }

    private boolean wheelTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downPoint.x = (int) event.getX();
                downPoint.y = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int mx = (int) event.getX();
                int my = (int) event.getY();
                int dx = mx - downPoint.x;
                int dy = my - downPoint.y;
                // Only vertical travel scrolls. Each time it reaches 50 pixels, the signed step is
                // sent and the baseline moves to the current y. For example, a touch-down at y=200
                // followed by a move to y=260 sends mouse_wheel60, and the next step is measured
                // from 260.
                if (Math.abs(dy) >= 50) {
                    downPoint.y = my;
                    send("mouse_wheel" + dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                mx = (int) event.getX();
                my = (int) event.getY();
                dx = mx - downPoint.x;
                dy = my - downPoint.y;
                break;
            default:
                break;
        }
        return true;
    }
}
