package com.fenviro.teacher.ui.dao;

import android.view.View;

/**
 * 列表项长按回调
 */
public interface OnItemLongClickListener {

    /**
     * @param param 发出回调的适配器
     */
    void onItemLongClick(Object param, View itemView, int position);
}
