/*
 * Each step reads the whole array from preferences, changes it in memory and writes it back with
 * commit. The methods are synchronized on the class, so a save and a removal in the same process
 * cannot interleave and drop each other's events. Unreadable saved text is treated as no events.
 */
package com.evmerel.payment.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the usage events of the pay screens in SharedPreferences, as a JSON array of
 * {"event","type","time"} objects, until ReportCollectMsgTask uploads them.
 */
public class PaymentUsageUtils {

	private static final String PREFERENCES_NAME = "payment_usage";
	private static final String KEY_USAGE_DATA = "usage_data";

	/**
	 * Appends one event to the saved ones.
	 * 
	 * @param event
	 *            the event's name, such as "cardpay_show"
	 * @param type
	 *            the pay type the event belongs to
	 */
	public static synchronized void saveUsageData(Context context, String event,
			String type) {
		try {
			JSONArray events = readEvents(context);
			JSONObject item = new JSONObject();
			item.put("event", event);
			item.put("type", type);
			item.put("time", System.currentTimeMillis());
			events.put(item);
			// commit writes synchronously, so the event is stored before the method returns.
			preferences(context).edit()
					.putString(KEY_USAGE_DATA, events.toString()).commit();
		} catch (JSONException e) {
			Log.e("PaymentUsageUtils", "save usage data failed,error=" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * @return the saved events as JSON array text, "[]" when there are none
	 */
	static synchronized String loadUsageData(Context context) {
		return readEvents(context).toString();
	}

	/**
	 * Drops the first count events, the ones an upload sent; events saved since stay.
	 */
	static synchronized void removeUsageData(Context context, int count) {
		JSONArray events = readEvents(context);
		JSONArray rest = new JSONArray();
		// Starting at count keeps the tail: with five saved and count 3, items 3 and 4 remain. A
		// count at or past the length leaves an empty array.
		for (int i = count; i < events.length(); i++) {
			rest.put(events.opt(i));
		}
		preferences(context).edit().putString(KEY_USAGE_DATA, rest.toString())
				.commit();
	}

	private static JSONArray readEvents(Context context) {
		String saved = preferences(context).getString(KEY_USAGE_DATA, null);
		if (saved != null) {
			try {
				return new JSONArray(saved);
			} catch (JSONException e) {
				Log.e("PaymentUsageUtils", "saved usage data unreadable,error=" + e.getMessage());
			}
		}
		// Falling back to an empty array means the next save replaces unreadable text instead of
		// failing.
		return new JSONArray();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
	}
}
