package com.evmerel.payment;

import android.os.AsyncTask;
import android.util.Log;

import com.evmerel.payment.network.NetworkRequestAgent;

import org.apache.http.NameValuePair;

/**
 * Posts the report of a finished payment; the answer is only logged. The follow tasks post the
 * same way to their own addresses and read the answer.
 */
class PaymentReportTask extends AsyncTask<NameValuePair, Void, String> {

	private static final String PAY_REPORT_URL = "https://pay.payment-service.example/vcoin/payReport";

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
			result = new NetworkRequestAgent(activity).sendRequest(url, params);
			Log.d("PaymentReportTask", "post to " + url + " done,response message=" + result);
		} catch (Exception e) {
			Log.e("PaymentReportTask", "post to " + url + " failed,error=" + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
}
