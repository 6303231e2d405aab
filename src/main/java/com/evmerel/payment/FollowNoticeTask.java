package com.evmerel.payment;

import android.text.TextUtils;
import android.util.Log;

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
	protected void onPostExecute(String result) {
		if (TextUtils.isEmpty(result)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(result);
			if (json.has(DefaultContent.RESPONSE_CODE)
					&& json.getInt(DefaultContent.RESPONSE_CODE) == 200) {
				BBKAccountManager accountManager = new BBKAccountManager(activity);
				accountManager.setGameFollowChecked(1);
			}
		} catch (Exception e) {
			Log.e("FollowNoticeTask", "read follow notice answer failed,error=" + e.getMessage());
			e.printStackTrace();
		}
	}
}
