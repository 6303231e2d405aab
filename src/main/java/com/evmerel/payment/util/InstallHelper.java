package com.evmerel.payment.util;

import android.util.Log;

import java.io.IOException;

public class InstallHelper {

	/**
	 * Installs the APK silently with "pm install -r", which needs the install permission the
	 * system grants only to privileged apps.
	 * 
	 * @return the exit status of pm, 0 when installed
	 * @throws IOException
	 *             when pm cannot be started
	 * @throws InterruptedException
	 *             when the wait for pm is interrupted
	 */
	public static int installSlient(String apkPath) throws IOException,
			InterruptedException {
		Process process = Runtime.getRuntime().exec(
				new String[] { "pm", "install", "-r", apkPath });
		int status = process.waitFor();
		Log.d("InstallHelper", "pm install " + apkPath + ",status=" + status);
		return status;
	}
}
