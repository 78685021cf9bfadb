/*
 * Shows a centred popup that offers a new version described by a Soft, with its version name and
 * release notes, and drives the download. Pressing update shows the progress bar and starts a
 * DownloadFile, which reports back through onDownloadProgress and onDownloadCompleted. While the
 * popup is up, the activity window is dimmed to half opacity. Each dismissal restores full opacity
 * and calls stopDownload on any download that was started. A successful download closes the popup
 * and passes the saved file to SoftUtil.install.
 */
package com.fenviro.teacher.update;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.util.Utils;

import java.io.File;

public class UpdateDlg implements View.OnClickListener, PopupWindow.OnDismissListener, DownloadFile.OnDownloadListener{

    private Activity activity = null;

    private Soft soft;

    private PopupWindow mDialog;

    private DownloadFile mDownloadFile;

    private View contentView;

    private ProgressBar pb_download;
    private TextView  tv_version, tv_download_msg, tv_update_content;// 版本号, 下载提示信息, 更新内容
    private Button bn_update, bn_cancel, bn_cancel_download;


    /**
     * Builds the views and popup immediately, so soft must already carry versionName and info.
     * Nothing appears until show is called.
     */
    public UpdateDlg(Activity activity, Soft soft) {

        this.activity = activity;
        this.soft = soft;

        init();
    }

    private void init(){
        contentView = LayoutInflater.from(activity).inflate(R.layout.dlg_update, null);
        
        tv_version =  (TextView) contentView.findViewById(R.id.tv_new_version);
        tv_download_msg = (TextView) contentView.findViewById(R.id.tv_download_msg);


        tv_update_content =  (TextView) contentView.findViewById(R.id.tv_update_content);


        bn_update = (Button) contentView.findViewById(R.id.bn_update);
        bn_cancel = (Button) contentView.findViewById(R.id.bn_cancel);
        bn_cancel_download = (Button) contentView.findViewById(R.id.bn_cancel_download);

        pb_download = (ProgressBar) contentView.findViewById(R.id.pb_download);
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the wrap-content
        // popup does not resize when a download starts.
        pb_download.setVisibility(View.INVISIBLE);


        tv_version.setText("发现新版本(" + soft.versionName + ")");

        tv_update_content.setText(soft.info);

        //设置窗口的点击事件
        bn_update.setOnClickListener(this);
        bn_cancel.setOnClickListener(this);
        bn_cancel_download.setOnClickListener(this);


        // The popup is neither focusable nor touchable outside, so it closes through cancel(),
        // which the buttons and a finished download call.
        mDialog = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mDialog.setOutsideTouchable(false);
        mDialog.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setOnDismissListener(this);


        mDialog.setWidth(Utils.dip2px(activity, 280));
    }

    public void show(View parent) {


        // Dims first and then shows; onDismiss undoes the dim.
        backgroundAlpha();

        // 设置弹出窗体的显示位置
        mDialog.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }


    /**
     * 设置背景透明度
     */
    private void backgroundAlpha() {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.5f;
        activity.getWindow().setAttributes(lp);
    }


    @Override
    public void onClick(View v) {

        // Update clears any earlier error text before retrying. Both cancel buttons only dismiss,
        // and onDismiss stops the download.
        switch (v.getId()) {
            case R.id.bn_update:
                setProgressVisible(true);
                tv_download_msg.setText("");
                startDownload();
                break;
            case R.id.bn_cancel:
            case R.id.bn_cancel_download:
                cancel();
                break;
        }
    }

    /** 开始下载 */
    private void startDownload(){
        bn_cancel_download.setVisibility(View.VISIBLE);

        // Each press creates a new DownloadFile targeting DownloadFile.getDownloadDir(). The field
        // keeps only the latest one, for onDismiss to stop.
        mDownloadFile = new DownloadFile(soft, DownloadFile.getDownloadDir());
        mDownloadFile.setOnDownloadListener(this);
        mDownloadFile.startDownload();
    }

    public void cancel(){
        
        if(mDialog != null){
            mDialog.dismiss();
        }
    }

    @Override
    public void onDismiss() {

        // 背景不透明度恢复
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 1f;
        activity.getWindow().setAttributes(lp);


        // mDownloadFile stays null until update is pressed, so closing an untouched dialog stops
        // nothing.
        if (mDownloadFile != null) {
            mDownloadFile.stopDownload();
        }
    }

    // 下载结束的回调
    @Override
    public void onDownloadCompleted(int downloadRes, Object object,
                                    File saveFile) {

        // 下载成功
        if (downloadRes == 0) {
            //关闭当前提示窗口
            cancel();

            // cancel() runs before install, so the window is undimmed and stopDownload has been
            // called on the finished download before the installer opens.
            SoftUtil.install(activity, saveFile, soft);

        } else { // 下载失败
            String msg = "";

            // Codes 1 to 4 map to messages, and code 4 appends object: with object 500 the text
            // becomes 服务器错误500. Any other nonzero code leaves the message empty but still resets
            // the bar.
            switch (downloadRes) {
                case 1:
                    msg = "下载失败，请检查网络";
                    //下载文件失败
                    break;
                case 2:
                    msg = "初始化失败，请检查网络";
                    //网络连接失败，初始化失败
                    break;
                case 3:
                    msg = "下载失败，文件校验错误";
                    //校验文件失败
                    break;
                case 4:
                    msg = "服务器错误" + object;
                    //服务器相关错误
                    break;

                default:
                    break;
            }

            tv_download_msg.setText(msg);
            // Progress returns to 0 and the cancel-download button is hidden, while the bar itself
            // stays visible.
            pb_download.setProgress(0);
            bn_cancel_download.setVisibility(View.INVISIBLE);
        }

    }

    // 下载进度的回调
    @Override
    public void onDownloadProgress(int progress) {
        // progress goes straight to setProgress, so it is measured against the ProgressBar's max,
        // which is 100 unless the layout sets another value.
        pb_download.setProgress(progress);

    }


    /**
     * 窗口是否显示
     */
    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /** 是否显示进度条 */
    public void setProgressVisible(boolean show) {
        pb_download.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
