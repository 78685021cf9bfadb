/*
 * Shows a small dialog without dimming and with a transparent background, holding a looping image
 * animation and a line of text, for use while a network call runs. The content view is inflated
 * once in init. show starts the animation and then sizes the window to the content once layout is
 * done. However the dialog closes, onDismiss cancels the attached NetCall, stops the animation and
 * then notifies the plain dismiss listener and the OnDialogListener, in that order.
 */
package com.fenviro.teacher.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.net.http.NetCall;
import com.fenviro.teacher.ui.dao.OnDialogListener;

public class ProgressLoopDlg implements DialogInterface.OnDismissListener {
    private Context context;
    private AlertDialog mDialog;
    private DialogInterface.OnDismissListener onDismissListener;
    private ImageView iv_progress;
    private TextView tv_progress;
    private OnDialogListener onDialogListener;

    private View contentView;
    /**
     * Set through setNetCall and cancelled on dismissal, so the request does not outlive the
     * dialog.
     */
    private NetCall netCall;
    private String message;

    public ProgressLoopDlg(Context context) {
        this.context = context;
        init();
    }

    public ProgressLoopDlg(Context context, String message) {
        this.context = context;
        this.message = message;
        init();
    }

    private void init() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_progress_dark, null);
        tv_progress = (TextView) contentView.findViewById(R.id.tv_progress);
        iv_progress = (ImageView) contentView.findViewById(R.id.iv_progress);
        contentView.setMinimumWidth(0);

        mDialog = new AlertDialog.Builder(context)
                .setView(contentView)
                .create();

        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(this);
        // With the one-argument constructor, message is still null at this point.
        setMessage(message);
    }

    public void show() {
        if (mDialog != null) {
            mDialog.show();
            // The content width is switched to WRAP_CONTENT so it measures to its text rather than
            // to the dialog's default width.
            final ViewGroup.LayoutParams paramsView = contentView.getLayoutParams();
            paramsView.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            contentView.setLayoutParams(paramsView);
            // Posted so it runs after layout, when getWidth returns the measured width; read any
            // earlier, the width would still be 0. The isShowing check skips the resize if the
            // dialog was dismissed before the post ran.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    if (mDialog != null && mDialog.isShowing()) {
                        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
                        params.width = contentView.getWidth();
                        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        params.dimAmount = 0.0f;//去背景遮盖
                        mDialog.getWindow().setAttributes(params);
                    }
                }
            });
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The animation only plays if iv_progress holds an AnimationDrawable; playDrawable
            // ignores any other drawable.
            UIUtils.playAnim(iv_progress, true);
        }
    }

    public void setMessage(CharSequence msg) {
        if (mDialog != null) {
            // The text is updated even while the dialog is hidden, so a message can be set before
            // show.
            tv_progress.setText(msg);
        }
    }

    public void setCancelable(boolean flag) {
        mDialog.setCancelable(flag);
    }


    public void cancel() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (netCall != null) {
            netCall.cancel();
        }
        if (mDialog != null) {
            UIUtils.playAnim(iv_progress, false);
        }
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
        if (onDialogListener != null) {
            onDialogListener.onClose(this);
        }
    }

    public void setOnDialogListener(OnDialogListener onDialogListener) {
        this.onDialogListener = onDialogListener;
    }

    public void setNetCall(NetCall netCall) {
        this.netCall = netCall;
    }
}
