/*
 * Reads a boolean from the application's manifest meta-data through UserApp.curApp. It falls back
 * to def when the bundle, the key or the package info is missing.
 */
package com.weltaria.ad;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.weltaria.common.UserApp;

/**
 * Reads the app's settings, kept as meta-data of the manifest's application.
 */
public class AdsContantReader {

	public static boolean getAdsContantValueBool(String key, boolean def) {
		try {
			UserApp app = UserApp.curApp();
			ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData != null && metaData.containsKey(key)) {
				// A value stored as text rather than as a boolean makes getBoolean return def.
				return metaData.getBoolean(key, def);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}
}
