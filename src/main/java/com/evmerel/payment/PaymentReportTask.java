/*
 * Posts the NameValuePairs given to execute as a form and acts on the answer. doInBackground sends
 * them through the evmerel NetworkRequestAgent off the main thread and returns the answer's text,
 * or null on any failure. onPostExecute runs on the main thread and passes a parsed 200 answer to
 * onSuccess. Errors never leave the task, because each step logs and swallows its exceptions.
 * Subclasses pick their address through the two-argument constructor and override onSuccess.
 */
package com.evmerel.payment;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evmerel.payment.network.NetworkRequestAgent;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Posts the report of a finished payment; the answer is only logged. The follow tasks post the
 * same way to their own addresses and act on a 200 answer.
 */
class PaymentReportTask extends AsyncTask<NameValuePair, Void, String> {

	private static final String PAY_REPORT_URL = "https://pay.payment-service.example/vcoin/payReport";

	/**
	 * The activity is both the Context of the request and the screen that subclasses update.
	 */
	protected PaySuccActivity activity;
	private String url;

	PaymentReportTask(PaySuccActivity activity) {
		this(activity, PAY_REPORT_URL);
	}

	PaymentReportTask(PaySuccActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	protected String doInBackground(NameValuePair... params) {
		String result = null;
		try {
			// The blocking sendRequest runs here in the task's background thread, as it requires.
			result = new NetworkRequestAgent(activity).sendRequest(url, params);
			Log.d("PaymentReportTask", "post to " + url + " done,response message=" + result);
		} catch (Exception e) {
			Log.e("PaymentReportTask", "post to " + url + " failed,error=" + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A 200 answer goes to onSuccess; a failed request or any other answer changes nothing.
	 */
	@Override
	protected void onPostExecute(String result) {
		if (TextUtils.isEmpty(result)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(result);
			// getInt accepts the code as a number or as numeric text, so {"respCode":200} and
			// {"respCode":"200"} both reach onSuccess, while "201" does not.
			if (json.has(DefaultContent.RESPONSE_CODE)
					&& json.getInt(DefaultContent.RESPONSE_CODE) == 200) {
				onSuccess(json);
			}
		} catch (Exception e) {
			Log.e("PaymentReportTask", "read answer of " + url + " failed,error=" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The report's answer is only logged.
	 */
	protected void onSuccess(JSONObject answer) throws Exception {
	}
}
