/*
 * Wraps a horizontal Android ProgressDialog and reports its dismissal to an optional
 * OnDialogListener. Its progress runs from 0 to 100 unless setMax changes it. The dialog is built
 * once in the constructor and reused by every later show and cancel call.
 */
package com.fenviro.teacher.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenviro.teacher.ui.dao.OnDialogListener;

public class ProgressDlg implements DialogInterface.OnDismissListener {
    private Context context;
    private ProgressDialog mDialog;
    private OnDialogListener onDialogListener;

    public ProgressDlg(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        mDialog = new ProgressDialog(context);
        // A touch outside the dialog does not close it, so it stays up until cancel is called or
        // the dialog is dismissed some other way.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMax(100);
        mDialog.setProgress(0);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Every dismissal lands in onDismiss, which passes this wrapper to onClose rather than the
        // platform dialog.
        mDialog.setOnDismissListener(this);
    }

    public void show() {
        // The isShowing check makes a repeated show call a no-op while the dialog is visible.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void cancel() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void setProgress(int progress) {
        mDialog.setProgress(progress);
    }

    public void setMax(int max) {
        mDialog.setMax(max);
    }

    public void setMessage(String msg) {
        mDialog.setMessage(msg);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (onDialogListener != null) {
            onDialogListener.onClose(this);
        }
    }

    public void setOnDialogListener(OnDialogListener onDialogListener) {
        this.onDialogListener = onDialogListener;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }
}
