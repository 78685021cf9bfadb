/*
 * String constants naming message types for student screen viewing queries, screen recording,
 * screen transfer to a PC, PC sync, state feedback, touch and PC mouse input, and smooth zoom.
 */
package com.fenviro.teacher.net.lan.screen;

public class MessageType
{
    /**
     * Each value is the literal text of its type; changing a string changes the text that a peer
     * sees, while renaming a constant does not.
     */
    public static final String TYPE_HAS_CLIENT = "has_client";// 学生有接收端
    public static final String TYPE_CAN_VIEW_SCREEN = "can_view_screen";// 可以查看学生屏幕
    public static final String TYPE_CANNOT_VIEW_SCREEN = "cannot_view_screen";// 不可以查看学生屏幕
    public static final String TYPE_START_RECORD_SCREEN = "start_record_screen";
    public static final String TYPE_STOP_RECORD_SCREEN = "stop_record_screen";

    public static final String TYPE_QUERY_VIEW_SCREEN = "query_view_screen";// 查询能否观看学生屏幕

    public static final String TYPE_START_TRANSFER_SCREEN_PC = "start_transfer_screen_pc";// 开始传屏至pc
    public static final String TYPE_STOP_TRANSFER_SCREEN_PC = "stop_transfer_screen_pc";// 停止传屏至pc

    public static final String TYPE_STOP_QUERY_STATE = "stop_query_state";// 停止反馈状态
    /**
     * Touch-style pointer events, separate from the PC mouse group below.
     */
    public static final String TYPE_MOUSE_TOUCH_CLICK = "mouse_touch_click";
    public static final String TYPE_MOUSE_TOUCH_DOWN = "mouse_touch_down";
    public static final String TYPE_MOUSE_TOUCH_MOVE = "mouse_touch_move";
    
    /**
     * Press, move, release and right-click events of the PC pointer.
     */
    public static final String TYPE_MOUSE_PC_DOWN = "mouse_pc_down";
    public static final String TYPE_MOUSE_PC_MOVE = "mouse_pc_move";
    public static final String TYPE_MOUSE_PC_UP = "mouse_pc_up";
    public static final String TYPE_MOUSE_PC_RIGHT_CLICK = "mouse_pc_right_click";

    public static final String TYPE_START_SYNC_PC = "start_sync_pc";// 开始同步老师的电脑
    public static final String TYPE_STOP_SYNC_PC = "stop_sync_pc";// 停止同步
    /**
     * Wheel and separate left/right button press and release events.
     */
    public static final String TYPE_MOUSE_WHEEL = "mouse_wheel";
    public static final String TYPE_MOUSE_LEFT_DOWN = "mouse_left_down";
    public static final String TYPE_MOUSE_LEFT_UP = "mouse_left_up";
    public static final String TYPE_MOUSE_RIGHT_DOWN = "mouse_right_down";
    public static final String TYPE_MOUSE_RIGHT_UP = "mouse_right_up";
    public static final String TYPE_OPEN_SMOOTH_ZOOM = "open_smooth_zoom";
    public static final String TYPE_CLOSE_SMOOTH_ZOOM = "close_smooth_zoom";
    
}
