/*
 * Posts to the follow address with the pairs given to execute. On a 200 answer, onSuccess runs on
 * the main thread from PaymentReportTask.onPostExecute and saves the follow state through
 * BBKAccountManager.
 */
package com.evmerel.payment;

import com.vivo.sdkplugin.accounts.BBKAccountManager;

import org.json.JSONObject;

/**
 * Sends the user's choice to follow the game; a 200 answer stores the follow state 1, so the
 * notice is not offered again.
 */
final class FollowNoticeTask extends PaymentReportTask {

	private static final String FOLLOW_URL = "https://pay.payment-service.example/vcoin/game/follow";

	FollowNoticeTask(PaySuccActivity activity) {
		super(activity, FOLLOW_URL);
	}

	@Override
	protected void onSuccess(JSONObject answer) {
		new BBKAccountManager(activity).setGameFollowChecked(1);
	}
}
