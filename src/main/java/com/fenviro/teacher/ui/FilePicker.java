/*
 * Lets the user choose any openable file through the system chooser and turns the result into a
 * File. picker starts the chooser under REQUEST_CODE_FILE_PICKER, and the host activity must
 * forward its onActivityResult here, where other request codes are ignored. getPickedFile first
 * tries UIUtils.getRealUri for a direct path. A content uri without one is copied into the user's
 * data directory under its display name. ImagePicker reuses getPickedFile for its own results.
 */
package com.fenviro.teacher.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.fenviro.teacher.consts.RequestCode;
import com.fenviro.teacher.net.http.UserDataUtils;
import com.fenviro.teacher.ui.dao.OnPickerCallback;
import com.fenviro.teacher.util.DateTimeUtils;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.FileUtils;
import com.fenviro.teacher.util.NetUtils;
import com.fenviro.teacher.util.ShowUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 用于选择文件的Picker
 */
public class FilePicker {

    /**
     * 打开系统的文件选择
     *
     * @return 是否成功启动
     */
    public static boolean picker(Activity activity) {
        // Returns false, after showing a message, when starting the chooser throws, for example
        // when no app can handle the intent.
        boolean flag = false;
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), RequestCode.REQUEST_CODE_FILE_PICKER);
            flag = true;
        } catch (Throwable e) {
            Dbg.error("FilePicker", e);
            ShowUtils.msgBox(activity, "没有找到文件管理器");
        }
        return flag;
    }

    /**
     * 文件选择结果回调接口，只处理自己的请求代码
     */
    public static void onActivityResult(Context context, int requestCode, int resultCode, Intent data, OnPickerCallback listener) {
        // Cancelled picks, other request codes and results without a data uri are ignored, and the
        // callback only fires with a non-null file.
        if (requestCode == RequestCode.REQUEST_CODE_FILE_PICKER && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            File file = getPickedFile(context, data.getData());
            if (file != null && listener != null) {
                listener.onPicker(requestCode, file);
            }
        }
    }

    /**
     * 取得选中内容对应的文件。没有文件路径的content会复制到用户的data目录下
     */
    static File getPickedFile(Context context, Uri uri) {
        Uri realUri = UIUtils.getRealUri(context, uri);
        // A uri that resolves to a path is used in place without copying.
        if (realUri != null && realUri.getPath() != null) {
            return new File(realUri.getPath());
        }
        // A uri that is not a content uri and has no resolvable path gives null.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return copyContent(context, uri);
        }
        return null;
    }

    private static File copyContent(Context context, Uri uri) {
        File dir = UserDataUtils.getUserDirFrom(UserDataUtils.DIR_DATA);
        if (dir == null) {
            return null;
        }

        String name = getDisplayName(context, uri);
        // An empty name, or one containing "/" that would point into a subdirectory of dir, is
        // replaced by FILE_ plus a timestamp. An existing file with the same name is overwritten
        // by the FileOutputStream below.
        if (name == null || name.length() == 0 || name.contains("/")) {
            name = "FILE_" + DateTimeUtils.makeTimestamp();
        }
        File file = new File(dir, name);

        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            // Returning here skips the delete at the end, since no file has been opened for
            // writing yet.
            if (is == null) {
                return null;
            }
            os = new FileOutputStream(file);
            // Copies in chunks of 1024 * 100 = 102400 bytes until read returns -1.
            byte[] buf = new byte[1024 * 100];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            os.flush();
            return file;
        } catch (Exception e) {
            Dbg.error("FilePicker", e);
        } finally {
            NetUtils.close(is);
            NetUtils.close(os);
        }
        // 复制失败，删除不完整的文件
        FileUtils.deleteFile(file);
        return null;
    }

    private static String getDisplayName(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            // Queries only DISPLAY_NAME. Any failure is logged and gives null, which copyContent
            // then replaces with a generated name.
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            Dbg.error("FilePicker", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }
}
