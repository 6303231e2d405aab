/*
 * Runs controller.detectForUpdate on a worker thread and handles the result on the UI thread,
 * where dialogs may be shown. A thrown exception becomes a null result, so failures of every kind
 * reach failByUPdate. An answer with respCode "200" but no newer version ends silently, with no
 * callback at all.
 */
package com.evmerel.payment.selfupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.evmerel.payment.PaymentActivityController;
import com.evmerel.payment.model.AppUpdateInfo;
import com.evmerel.payment.util.ResourceUtil;

/**
 * Asks the update server for a newer version in the background; a newer one is offered for
 * download in a dialog, a failed query goes to the controller's failByUPdate.
 */
public class CheckForUpdateTask extends AsyncTask<Void, Void, AppUpdateInfo> {

	private Activity activity;
	private PaymentActivityController controller;

	public CheckForUpdateTask(Activity activity,
			PaymentActivityController controller) {
		this.activity = activity;
		this.controller = controller;
	}

	@Override
	protected AppUpdateInfo doInBackground(Void... params) {
		AppUpdateInfo updateInfo = null;
		try {
			// This is the only part of the task that runs off the UI thread.
			updateInfo = controller.detectForUpdate();
		} catch (Exception e) {
			Log.e("CheckForUpdateTask", "detect for update failed,error=" + e.getMessage());
			e.printStackTrace();
		}
		return updateInfo;
	}

	@Override
	protected void onPostExecute(AppUpdateInfo updateInfo) {
		// No answer, or an answer without respCode 200, is a failed query.
		if (updateInfo == null || !"200".equals(updateInfo.getRespCode())) {
			controller.failByUPdate();
			return;
		}
		Log.d("CheckForUpdateTask", "hasNewVersion=" + updateInfo.hasNewVersion()
				+ ",verName=" + updateInfo.getVerName());
		if (updateInfo.hasNewVersion()) {
			showUpdateDialog(updateInfo);
		}
	}

	private void showUpdateDialog(final AppUpdateInfo updateInfo) {
		// getString with an argument formats the message resource, filling its placeholder with
		// the version name.
		new AlertDialog.Builder(activity)
				.setTitle(ResourceUtil.getStringId(activity, "bbk_update_title"))
				.setMessage(activity.getString(ResourceUtil.getStringId(activity, "bbk_update_msg"),
						updateInfo.getVerName()))
				.setPositiveButton(ResourceUtil.getStringId(activity, "bbk_update_download"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The download address goes out as a view intent, so the app that handles
						// that kind of URL does the download; this task only hands it over.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(updateInfo.getDownloadUrl()));
						activity.startActivity(intent);
					}
				})
				.setNegativeButton(ResourceUtil.getStringId(activity, "bbk_update_cancel"), null)
				.show();
	}
}
