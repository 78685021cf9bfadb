/*
 * Launches the system camera to write a full-size photo into a timestamped file, then hands that
 * file back when the result arrives. The static imageFile links picker to onActivityResult, so a
 * second picker call before the result replaces the pending file.
 */
package com.fenviro.teacher.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.fenviro.teacher.consts.RequestCode;
import com.fenviro.teacher.ui.dao.OnPickerCallback;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用于拍照的Picker
 */
public class CameraPicker
{
	private static File imageFile;

	private static final String FILE = "file";

	/**
	 * 启动相机拍照
	 *
	 * @return 是否成功启动
	 */
	public static boolean picker(Activity activity)
	{
		boolean flag = false;
		try
		{
			Intent intent = new Intent();
			// 照相后原图大小
			imageFile = makeImageFile();
			if (imageFile != null)
			{
				// 照相获取图片
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				Uri uri = UIUtils.getFileUri(activity, imageFile, intent);
				// With EXTRA_OUTPUT the camera writes the full image to this uri rather than
				// returning a thumbnail.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

				activity.startActivityForResult(intent, RequestCode.REQUEST_CODE_CALL_CAMERA);
				flag = true;
			}
		} catch (Throwable e)
		{
			Dbg.error("CameraPicker", e);
		}
		return flag;
	}

	/**
	 * 图片选择结果回调接口
	 *
	 * @param context
	 * @param requestCode
	 *            请求代码
	 * @param resultCode
	 *            操作结果
	 * @param mIntent
	 *            结果意图
	 * @param listener
	 *            结果回调
	 */
	public static void onActivityResult(Context context, int requestCode, int resultCode, Intent mIntent, OnPickerCallback listener)
	{
		if (requestCode == RequestCode.REQUEST_CODE_CALL_CAMERA && resultCode == Activity.RESULT_OK)
		{
			if(listener != null)
			{
				// 返回拍照得到的图片文件
				listener.onPicker(requestCode, imageFile);
			}

		}
	}

	private static File makeImageFile()
	{
		// 相机目录
		File mFile = null;
		// 检测存储卡
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// 时间戳命名
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			String timestamp = format.format(new Date()) + ".jpg";
			File mParent = FileUtils.getCameraDir();
			if (mParent == null)
			{
				mParent = FileUtils.getStorageDir();
			}
			if (mParent != null)
			{
				// Name is IMG_ plus a 17-digit millisecond timestamp and .jpg, inside the camera
				// directory or, failing that, the storage directory.
				mFile = new File(mParent + "/IMG_" + timestamp);
			}
		}
		return mFile;
	}

}
