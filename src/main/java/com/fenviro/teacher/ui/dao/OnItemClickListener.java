package com.fenviro.teacher.ui.dao;

import android.view.View;

/**
 * 列表项点击回调
 */
public interface OnItemClickListener {

    /**
     * @param param 发出回调的适配器
     */
    void onItemClick(Object param, View itemView, int position);
}
