package com.evmerel.payment;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

/**
 * Asks the server whether the game follow notice is to be shown and whether the user already
 * follows the game; a 200 answer refreshes the notice of the result screen.
 */
final class FollowQueryTask extends PaymentReportTask {

	private static final String FOLLOW_QUERY_URL = "https://pay.payment-service.example/vcoin/game/follow/query";

	FollowQueryTask(PaySuccActivity activity) {
		super(activity, FOLLOW_QUERY_URL);
	}

	@Override
	protected void onPostExecute(String result) {
		// A failed request or a non-200 answer leaves the notice as it is.
		if (TextUtils.isEmpty(result)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(result);
			if (json.has(DefaultContent.RESPONSE_CODE)
					&& json.getInt(DefaultContent.RESPONSE_CODE) == 200) {
				activity.showNotice = json.getInt("showNotice");
				activity.followed = json.getInt("followed");
				activity.appName = activity.getAppName();
				activity.refreshFollowLayout();
			}
		} catch (Exception e) {
			Log.e("FollowQueryTask", "read follow query answer failed,error=" + e.getMessage());
			e.printStackTrace();
		}
	}
}
