/*
 * Dialog for changing the number of seat columns of a class. The constructor only builds the
 * dialog around a NumberPicker limited to 1 through Config.MAX_COLUMNS and preset to the current
 * colCount; show displays it, and OK passes the chosen value to the listener.
 */
package com.fenviro.teacher.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.fenviro.teacher.R;
import com.fenviro.teacher.config.Config;
import com.fenviro.teacher.net.beans.UClassInfo;

public class ClassSettingsDlg
{
	private Context context;
	private AlertDialog mDialog;
	
	private UClassInfo info;
	
	private OnClassInfoChangedListener onClassInfoChangedListener;

	public ClassSettingsDlg(Context context, UClassInfo info)
	{
		this.context = context;
		this.info = info;
		init();
	}

	private void init()
	{
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_set_class_info, null);
		
		final NumberPicker np_seat_columns = (NumberPicker) view.findViewById(R.id.np_seat_columns);
		np_seat_columns.setMinValue(1);
		np_seat_columns.setMaxValue(Config.MAX_COLUMNS);
		np_seat_columns.setValue(info.uClass.colCount);
		
		mDialog = new AlertDialog.Builder(context)
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						int columns = np_seat_columns.getValue();
						// Fires only on a change: current 6 and picked 6 reports nothing, picked 8
						// reports 8. The listener is read at click time, so setting it after
						// construction still works.
						if(columns != info.uClass.colCount && onClassInfoChangedListener != null)
						{
							onClassInfoChangedListener.onClassInfoChanged(columns);
						}
						
						if (mDialog != null)
						{
							mDialog.dismiss();
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//nothing to do
					}
				}).create();
	}

	public void show()
	{
		if (mDialog != null)
		{
			mDialog.show();
		}
	}
	
	public interface OnClassInfoChangedListener
	{
		void onClassInfoChanged(int columns);
	}
	
	public void setOnClassInfoChangedListener(OnClassInfoChangedListener onClassInfoChangedListener)
	{
		this.onClassInfoChangedListener = onClassInfoChangedListener;
	}
}
