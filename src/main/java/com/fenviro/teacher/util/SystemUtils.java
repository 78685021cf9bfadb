/*
 * Treats the device as a tablet when the masked screen-size class is large or bigger; anything
 * smaller counts as mobile.
 */
package com.fenviro.teacher.util;

import android.content.res.Configuration;

import com.fenviro.teacher.app.MyApp;

public class SystemUtils {
	public static boolean isTabletDevice() {
		return (MyApp.getContext().getResources().getConfiguration().screenLayout & 
				Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;	
	}
	
	public static boolean isMobileDevice() {
		return !isTabletDevice();
	}
}
