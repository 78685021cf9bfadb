/*
 * Opens a local file in another installed app through an ACTION_VIEW intent whose MIME type comes
 * from the file's extension. UIUtils.getFileUri supplies the uri and is given the intent as well.
 * Any exception, including having no app that can open the type, is logged and reported as false.
 */
package com.fenviro.teacher.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.fenviro.teacher.util.Dbg;

import java.io.File;
import java.util.Locale;

public class ShellUtils {

    /**
     * 用系统中的其他应用打开文件
     *
     * @return 文件不存在或者没有能打开它的应用时返回false
     */
    public static boolean openFile(Context context, File file) {
        if (file == null || !file.exists()) {
            return false;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK is needed because context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 7.0以后通过FileProvider提供content uri
            Uri uri = UIUtils.getFileUri(context, file, intent);
            intent.setDataAndType(uri, getMimeType(file));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // 没有可以打开该文件的应用
            Dbg.error("ShellUtils", e);
        }
        return false;
    }

    // 按扩展名取得MIME类型，未知的类型用*/*
    private static String getMimeType(File file) {
        String name = file.getName();
        int at = name.lastIndexOf('.');
        if (at >= 0 && at < name.length() - 1) {
            // Locale.US keeps the lowercasing independent of the device language.
            String ext = name.substring(at + 1).toLowerCase(Locale.US);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (type != null) {
                return type;
            }
        }
        return "*/*";
    }
}
