package com.evmerel.payment;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evmerel.payment.network.NetworkRequestAgent;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Asks the server whether the game follow notice is to be shown and whether the user already
 * follows the game; a 200 answer refreshes the notice of the result screen.
 */
final class FollowQueryTask extends AsyncTask<NameValuePair, Void, String> {

	private static final String FOLLOW_QUERY_URL = "https://pay.payment-service.example/vcoin/game/follow/query";

	private PaySuccActivity activity;

	FollowQueryTask(PaySuccActivity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(NameValuePair... params) {
		String result = null;
		try {
			result = new NetworkRequestAgent(activity).sendRequest(
					FOLLOW_QUERY_URL, params);
			Log.d("FollowQueryTask", "follow query done,response message=" + result);
		} catch (Exception e) {
			Log.e("FollowQueryTask", "follow query failed,error=" + e.getMessage());
			e.printStackTrace();
		}
		return result;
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
