/*
 * Lets the user pick an image from the gallery and returns it as a File. picker sends ACTION_PICK
 * on the external images collection with REQUEST_CODE_IMAGE_PICKER, and the host activity forwards
 * its result to onActivityResult. The uri is resolved through FilePicker.getPickedFile, so an
 * image without a path is copied the same way as a picked file.
 */
package com.fenviro.teacher.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.fenviro.teacher.consts.RequestCode;
import com.fenviro.teacher.ui.dao.OnPickerCallback;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.ShowUtils;

import java.io.File;

/**
 * 用于从相册选择图片的Picker
 */
public class ImagePicker {

    /**
     * 打开系统相册选择图片
     *
     * @return 是否成功启动
     */
    public static boolean picker(Activity activity) {
        // Returns false, after a message, if starting the pick throws, such as when no gallery app
        // handles the intent.
        boolean flag = false;
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            activity.startActivityForResult(intent, RequestCode.REQUEST_CODE_IMAGE_PICKER);
            flag = true;
        } catch (Throwable e) {
            Dbg.error("ImagePicker", e);
            ShowUtils.msgBox(activity, "没有找到相册");
        }
        return flag;
    }

    /**
     * 图片选择结果回调接口，只处理自己的请求代码
     */
    public static void onActivityResult(Context context, int requestCode, int resultCode, Intent data, OnPickerCallback listener) {
        // Handles only its own request code with a data uri, so one activity result can be passed
        // to several pickers in turn.
        if (requestCode == RequestCode.REQUEST_CODE_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            File file = FilePicker.getPickedFile(context, data.getData());
            if (file != null && listener != null) {
                listener.onPicker(requestCode, file);
            }
        }
    }
}
