/*
 * Callback for a tap on a voice message, given that item's list position.
 */
package com.fenviro.teacher.ui.dao;

/**
 * 语音消息点击回调
 */
public interface OnSpeakClickListener {

    void onPlay(int position);
}
