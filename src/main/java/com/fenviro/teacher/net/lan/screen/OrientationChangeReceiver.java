/*
 * Reports screen orientation changes. register() records the current orientation and subscribes to
 * configuration-change broadcasts. Each onReceive reads the system orientation and calls the
 * listener only when it differs from the last recorded value. Callers pair register with
 * unregister on the same context.
 */
package com.fenviro.teacher.net.lan.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import com.fenviro.teacher.util.Utils;

public class OrientationChangeReceiver extends BroadcastReceiver
{
	private int beginOrientation;
	private OnOrientationChangedListener onOrientationChangedListener; // 方向改变监听

	public OrientationChangeReceiver(int orientation)
	{
		this.beginOrientation = orientation;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// This broadcast fires for any configuration change, not just rotation, so the orientation
		// is compared before anything is reported.
		if (intent != null && intent.getAction().equals("android.intent.action.CONFIGURATION_CHANGED"))
		{
			// Reads the system-wide configuration rather than the context's, so it matches what
			// register recorded as the start value.
			int currentOrientaioin = Resources.getSystem().getConfiguration().orientation;
			if (this.beginOrientation == currentOrientaioin)
				return;
			// 方向改变
			this.beginOrientation = currentOrientaioin;
			if (onOrientationChangedListener != null) {
			    onOrientationChangedListener.onOrientationChanged(currentOrientaioin);
			}
		}
	}

	// 注册接收者
	public static OrientationChangeReceiver register(Context context)
	{
		// The starting value keeps the first broadcast from being reported when nothing has
		// rotated.
		OrientationChangeReceiver receiver = new OrientationChangeReceiver(Utils.getScreenOrientation()); // 记录开始状态
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.CONFIGURATION_CHANGED");
		context.registerReceiver(receiver, filter);
		return receiver;
	}

	// 注销接收者
	public static void unregister(Context context, OrientationChangeReceiver receiver)
	{
		// A null receiver is ignored, so callers can unregister without a check.
		if (receiver != null)
			context.unregisterReceiver(receiver);
	}

	public static interface OnOrientationChangedListener
    {
        public void onOrientationChanged(int orientation);
    }
	
    public void setOnOrientationChangedListener(OnOrientationChangedListener listener)
    {
        this.onOrientationChangedListener = listener;
    }
}
