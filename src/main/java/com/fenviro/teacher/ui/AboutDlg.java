/*
 * Builds and shows an About dialog as soon as it is constructed, listing the app description,
 * version name and version code; the dialog is not kept afterwards.
 */
package com.fenviro.teacher.ui;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.fenviro.teacher.R;
import com.fenviro.teacher.util.Utils;

public class AboutDlg
{
	private Context context;
	
	public AboutDlg(Context context)
	{
		this.context = context;
		init();
	}

	private void init()
	{
		new AlertDialog.Builder(context)
		.setTitle(R.string.about)
		.setMessage(context.getString(R.string.app_description) + "\n" + context.getString(R.string.version) + ": " + Utils.getAppVersionName(context) + "\n" + context.getString(R.string.internal_version) + ": " + Utils.getAppVersionCode(context))
		.create()
		.show();
	}
}
