/*
 * Two ways to install an APK. installSlient runs the package manager command and blocks until it
 * exits. showInstallAppDialog asks the user first and then hands the file to the system installer.
 * Neither checks that the file at the path exists.
 */
package com.evmerel.payment.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.vivo.sdkplugin.Utils.MResource;

import java.io.File;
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
		// Arguments go as an array with no shell, so a path with spaces stays one argument and
		// nothing in it is interpreted.
		Process process = Runtime.getRuntime().exec(
				new String[] { "pm", "install", "-r", apkPath });
		// waitFor blocks the calling thread until pm exits, so call this off the main thread.
		int status = process.waitFor();
		Log.d("InstallHelper", "pm install " + apkPath + ",status=" + status);
		return status;
	}

	/**
	 * Asks the user to install the APK; on confirm the package installer opens it (a view intent
	 * of the file, in a new task).
	 */
	public static void showInstallAppDialog(final Activity activity, final String apkPath) {
		new AlertDialog.Builder(activity)
				.setTitle(MResource.getIdByName(activity, "string", "bbk_install_plugin_title"))
				.setMessage(MResource.getIdByName(activity, "string", "bbk_install_plugin_msg"))
				.setPositiveButton(MResource.getIdByName(activity, "string", "bbk_confirm"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The package-archive MIME type is what routes the view intent to the
						// package installer.
						intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
					}
				})
				.setNegativeButton(MResource.getIdByName(activity, "string", "bbk_install_plugin_cancel"), null)
				.show();
	}
}
