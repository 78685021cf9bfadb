/*
 * Shows short toasts and alert dialogs. The overloads without a Context use MyApp.getContext(),
 * resource ids are resolved to strings through the Context, and the msgDlg overloads all end in
 * the four-argument version.
 */
package com.fenviro.teacher.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.fenviro.teacher.R;
import com.fenviro.teacher.app.MyApp;

/**
 * ShowUtils 提示工具类
 */
public class ShowUtils {
    private static final String TAG = "fly235";

    /**
     * 显示信息框
     *
     * @param msg 显示内容
     */
    public static void msgBox(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void msgBox(Context context, int resId) {
        msgBox(context, context.getString(resId));
    }

    public static void msgBox(CharSequence msg) {
        msgBox(MyApp.getContext(), msg);
    }

    public static void msgBox(int resId) {
        msgBox(MyApp.getContext(), resId);
    }


    /**
     * 显示对话框
     */
    public static void msgDlg(Context context, CharSequence msg, CharSequence title, boolean hasPositiveButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(msg);

        if (title != null) {
            builder.setTitle(title);
        }

        if (hasPositiveButton) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        builder.show();
    }


    /**
     * 显示对话框
     */
    public static void msgDlg(Context context, CharSequence msg, CharSequence title) {
        msgDlg(context, msg, title, false);
    }

    /**
     * 显示对话框
     */
    public static void msgDlg(Context context, CharSequence msg) {
        msgDlg(context, msg, null, false);
    }

    /**
     * Canned toasts for the common failure cases, all shown through the application context.
     */
    public static void msgHttpNetworkError() {
        ShowUtils.msgBox(R.string.operation_failure_and_check_network);
    }

    public static void msgError() {
        ShowUtils.msgBox(R.string.operation_failure);
    }

    public static void msgUnloginError() {
        ShowUtils.msgBox(R.string.this_user_unlogin_and_please_login);
    }
}
