/*
 * Shows a bitmap in a full-screen dialog with no title bar, and a tap on the image or the view
 * around it dismisses it. The dialog is built once in the constructor. show does nothing while the
 * dialog is already visible, so repeated calls do not stack. The file is used only for the image's
 * content description.
 */
package com.fenviro.teacher.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.fenviro.teacher.R;

import java.io.File;

/**
 * 全屏显示图片，点击图片关闭
 */
public class PictureDialog implements View.OnClickListener {

    private Context context;
    private Dialog mDialog;
    private Bitmap bitmap;
    private File file;

    public PictureDialog(Context context, Bitmap bitmap, File file) {
        this.context = context;
        this.bitmap = bitmap;
        this.file = file;
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_picture, null);
        ImageView iv_picture = (ImageView) view.findViewById(R.id.iv_picture);
        iv_picture.setImageBitmap(bitmap);
        // Without a file, no content description is set.
        if (file != null) {
            iv_picture.setContentDescription(file.getName());
        }
        // Both the root view and the image listen, so a tap anywhere in the content closes the
        // dialog.
        view.setOnClickListener(this);
        iv_picture.setOnClickListener(this);

        mDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(true);
    }

    public void show() {
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
