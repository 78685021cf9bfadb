package com.fenviro.teacher.ui.dao;

import java.io.File;

/**
 * 文件、图片、拍照选择结果回调
 */
public interface OnPickerCallback {

    /**
     * @param code 请求码
     * @param file 选中的文件
     */
    void onPicker(int code, File file);
}
