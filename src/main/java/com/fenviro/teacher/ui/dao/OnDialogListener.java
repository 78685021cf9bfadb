package com.fenviro.teacher.ui.dao;

/**
 * 对话框关闭回调
 */
public interface OnDialogListener {

    /**
     * @param dialog 关闭的对话框（包装类本身）
     */
    void onClose(Object dialog);
}
