/*
 * Keeps the device and Wi-Fi awake through a static wake lock and Wi-Fi lock that persist between
 * calls, so lockWifi(true) and lockWifi(false) act on the same objects. setWifiDormancy switches
 * the system Wi-Fi sleep policy to never, and openWifi turns Wi-Fi on. Exceptions in openWifi and
 * lockWifi are swallowed, so failures show only as a false result or no change.
 */
package com.fenviro.teacher.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

public class WifiUtils {

	private static WifiManager.WifiLock mWifiLock;

	private static PowerManager.WakeLock mWakeLock;

	public static void setWifiDormancy(Context context) {
		int value = Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
				Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
		// The setting is written only when it differs from never, which avoids a needless system
		// write.
		if (Settings.System.WIFI_SLEEP_POLICY_NEVER != value) {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
		}
	}

	/**
	 * Returns true if Wi-Fi was already on or the enable request was accepted, and false when the
	 * service is missing or a call throws.
	 */
	public static boolean openWifi(Context context) {
		boolean state = false;

		try {
			WifiManager wifimanage = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifimanage != null) {
				state = wifimanage.isWifiEnabled();
				if (!state) {
					state = wifimanage.setWifiEnabled(true);
				}
			}
		} catch (Exception e) {
		}

		return state;
	}

	public static void lockWifi(Context context, boolean lock) {
		try {
			PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (lock) {
				// The wake lock object is created once and then reused on every later lock call.
				if (mWakeLock == null) {
					mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
							"My Tag");
				}
				mWakeLock.acquire();
			} else if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}

			// The Wi-Fi lock is only taken while Wi-Fi is on; a held lock is released whether or
			// not Wi-Fi is still on.
			WifiManager wifimanage = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifimanage != null) {
				if (!lock || wifimanage.isWifiEnabled()) {
					if (lock) {
						if (mWifiLock == null) {
							mWifiLock = wifimanage
									.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "BoYuWifiLock");
						}

						if (mWifiLock != null) {
							mWifiLock.acquire();
						}
					} else {
						if (mWifiLock != null) {
							if (mWifiLock.isHeld()) {
								mWifiLock.release();
								// Clearing the field after release means the next lock call
								// creates a fresh Wi-Fi lock.
								mWifiLock = null;
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}

	}
}
