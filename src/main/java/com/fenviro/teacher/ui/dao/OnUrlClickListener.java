/*
 * Callback for a tap on a url message, with the url and the item's list position.
 */
package com.fenviro.teacher.ui.dao;

/**
 * 网址消息点击回调
 */
public interface OnUrlClickListener {

    void onUrlClick(String url, int position);
}
