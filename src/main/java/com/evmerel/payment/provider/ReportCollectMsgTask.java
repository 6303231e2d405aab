/*
 * Runs on the AsyncTask worker. It loads the saved array and stops when it is empty. Otherwise it
 * posts the array with NetworkRequestAgent and, only on respCode 200, removes as many events as it
 * sent. Any failure is logged and the events stay for the next run.
 */
package com.evmerel.payment.provider;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evmerel.payment.network.NetworkRequestAgent;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the saved usage events as the field "sdkeventdata" (HttpConnectSDK sends that field
 * gzip-compressed as the whole body) and clears the uploaded ones after a 200 answer.
 */
public class ReportCollectMsgTask extends AsyncTask<Void, Void, Void> {

	private static final String EVENT_REPORT_URL = "https://pay.payment-service.example/vcoin/event/report";

	private Context context;

	public ReportCollectMsgTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String usageData = PaymentUsageUtils.loadUsageData(context);
			// The count is taken now, so only the uploaded events are removed later, not ones
			// saved while the post was running.
			int count = new JSONArray(usageData).length();
			if (count == 0) {
				Log.d("ReportCollectMsgTask", "no usage data to upload");
				return null;
			}
			String response = new NetworkRequestAgent(context).sendRequest(
					EVENT_REPORT_URL,
					new BasicNameValuePair("sdkeventdata", usageData));
			Log.d("ReportCollectMsgTask", "upload usage data done,response message=" + response);
			JSONObject json = new JSONObject(response);
			// getInt also accepts number text such as "200"; a missing respCode keeps the events.
			if (json.has("respCode") && json.getInt("respCode") == 200) {
				PaymentUsageUtils.removeUsageData(context, count);
			}
		} catch (Exception e) {
			Log.e("ReportCollectMsgTask", "upload usage data failed,error=" + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
}
