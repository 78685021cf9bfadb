package com.fenviro.teacher.net.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageReceiver extends BroadcastReceiver {

    public static final String ACTION_NEW_MESSAGE = "action_new_message";
    public static final String ACTION_LOCK_SCREEN = "action_lock_screen";
    public static final String ACTION_NEW_SCREEN = "action_new_screen";

    private OnReceiveListener onReceiveListener;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && onReceiveListener != null) {
            onReceiveListener.onReceive(intent, intent.getAction());
        }
    }

    /**
     * 设置自定义广播监听回调
     */
    public void setOnReceiveListener(OnReceiveListener onReceiveListener) {

        this.onReceiveListener = onReceiveListener;
    }

    /**
     * 自定义广播监听回调
     */
    public interface OnReceiveListener {

        /**
         * 收到广播时回调
         */
        void onReceive(Intent intent, String action);
    }
}
