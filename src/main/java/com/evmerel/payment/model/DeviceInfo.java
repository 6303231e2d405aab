/*
 * Reads each device value on every call, with nothing cached: the device id through
 * TelephonyManager, and the model and release from Build.
 */
package com.evmerel.payment.model;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * The device values the pay requests carry.
 */
public class DeviceInfo {

	/**
	 * The context is needed only to reach the telephony service.
	 */
	private Context context;

	public DeviceInfo(Context context) {
		this.context = context;
	}

	/**
	 * @return the telephony device id, null when there is no telephony service or reading it is
	 *         not permitted
	 */
	@SuppressWarnings("deprecation")
	public String getDeviceId() {
		String deviceId = null;
		// Catching SecurityException turns a missing phone-state permission into a null id instead
		// of a crash.
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				deviceId = telephonyManager.getDeviceId();
			}
		} catch (SecurityException e) {
			Log.e("DeviceInfo", "read device id failed,error=" + e.getMessage());
		}
		return deviceId;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * @return the Android release, such as "9"
	 */
	public String getVersionNeme() {
		return Build.VERSION.RELEASE;
	}
}
