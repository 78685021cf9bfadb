/*
 * Collects a web address and a time length from the user and hands both to an OnUrlCallback, with
 * the time converted to minutes. The send button gets its own click handler after show. On invalid
 * input the dialog stays open, a message is shown and focus moves to the bad field. Only valid
 * input closes the dialog, and the callback runs after that.
 */
package com.fenviro.teacher.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenviro.teacher.R;
import com.fenviro.teacher.util.ConvertUtils;
import com.fenviro.teacher.util.ShowUtils;

import java.util.ArrayList;
import java.util.List;

public class SendUrlDlg {
    private Context context;
    private AlertDialog mDialog;
    private View contentView;
    private EditText et_url;
    private OnUrlCallback onUrlCallback;
    private Spinner sp_unit;
    private EditText et_max_time;
    /**
     * Spinner labels in index order: minutes, hours, days. setEvent relies on this order when it
     * converts.
     */
    private List<String> mUnitList;

    public SendUrlDlg(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        contentView = LayoutInflater.from(context).inflate(R.layout.dlg_send_url, null);
        et_url = (EditText) contentView.findViewById(R.id.et_url);
        et_max_time = (EditText) contentView.findViewById(R.id.et_max_time);
        sp_unit = (Spinner) contentView.findViewById(R.id.sp_unit);
        mUnitList = getUnitList();
        sp_unit.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, mUnitList));
        sp_unit.setSelection(0);

        mDialog = new AlertDialog.Builder(context)
                .setView(contentView)
                .setMessage("请输入网址：\n(例：http://www.baidu.com)")
                .setPositiveButton(R.string.send, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        mDialog.setCanceledOnTouchOutside(false);
    }

    private List<String> getUnitList() {
        List<String> list = new ArrayList<>();
        list.add("分钟");
        list.add("小时");
        list.add("天");
        return list;
    }


    public void show() {
        if (mDialog != null) {
            mDialog.show();
            // getButton returns the button only once show has created it, so the handler is set
            // here, again on each show.
            setEvent();
        }
    }

    private void setEvent() {
        Button bn_send = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (bn_send != null) {
            bn_send.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String url = et_url.getText().toString().trim();
                    if (url != null && url.startsWith("www.")) {
                        url = "http://" + url;
                    }
                    if (url != null && URLUtil.isNetworkUrl(url)) {
                        String minuteText = et_max_time.getText().toString().trim();
                        // isDigitsOnly rejects signs and decimal points, so negative or fractional
                        // input never reaches the conversion.
                        if (minuteText != null && TextUtils.isDigitsOnly(minuteText)) {
                            long maxTime = ConvertUtils.toLong(minuteText);
                            int unit = sp_unit.getSelectedItemPosition();
                            // Index 1 is hours and index 2 is days; index 0 is already minutes.
                            // Example: 3 days becomes 3 * 60 * 24 = 4320 minutes.
                            if (unit == 1) { // 转为分钟
                                maxTime = maxTime * 60;
                            } else if (unit == 2) {
                                maxTime = maxTime * 60 * 24;
                            }

                            // The upper bound guards the cast to int below. A larger value keeps
                            // the dialog open with an out-of-range message.
                            if (maxTime >= 0 && maxTime <= Integer.MAX_VALUE) {
                                int minute = (int) maxTime;
                                if (mDialog != null) mDialog.cancel();
                                if (onUrlCallback != null) onUrlCallback.onUrl(url, minute);
                            } else {
                                UIUtils.setFocus(et_max_time);
                                ShowUtils.msgBox("时间长度超出范围");
                            }
                        } else {
                            UIUtils.setFocus(et_max_time);
                            ShowUtils.msgBox("不是一个有效的时间长度");
                        }
                    } else {
                        UIUtils.setFocus(et_url);
                        ShowUtils.msgBox("不是一个有效的网址");
                    }
                }
            });
        }
    }

    public void setOnUrlCallback(OnUrlCallback onUrlCallback) {
        this.onUrlCallback = onUrlCallback;
    }

    public interface OnUrlCallback {
        void onUrl(String url, int minute);
    }
}
