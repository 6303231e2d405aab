/*
 * Reads showNotice and followed from a 200 answer into the result screen, fetches its app name and
 * redraws the follow layout, all on the main thread. getInt throws on a missing or non-numeric
 * key, and the base task then only logs it; if followed is missing, showNotice is already updated
 * but no refresh runs.
 */
package com.evmerel.payment;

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
	protected void onSuccess(JSONObject answer) throws Exception {
		activity.showNotice = answer.getInt("showNotice");
		activity.followed = answer.getInt("followed");
		activity.appName = activity.getAppName();
		activity.refreshFollowLayout();
	}
}
