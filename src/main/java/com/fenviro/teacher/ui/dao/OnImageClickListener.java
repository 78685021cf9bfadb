package com.fenviro.teacher.ui.dao;

import java.io.File;

/**
 * 图片点击回调
 */
public interface OnImageClickListener {

    /**
     * @param file 图片文件，可能为null
     */
    void onImageClick(int position, File file);
}
