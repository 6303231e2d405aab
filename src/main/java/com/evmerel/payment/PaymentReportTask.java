package com.evmerel.payment;

import android.os.AsyncTask;
import android.util.Log;

import com.evmerel.payment.network.NetworkRequestAgent;

import org.apache.http.NameValuePair;

/**
 * Posts the report of a finished payment; the answer is only logged.
 */
final class PaymentReportTask extends AsyncTask<NameValuePair, Void, String> {

	private static final String PAY_REPORT_URL = "https://pay.payment-service.example/vcoin/payReport";

	private PaySuccActivity activity;

	PaymentReportTask(PaySuccActivity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(NameValuePair... params) {
		String result = null;
		try {
			result = new NetworkRequestAgent(activity).sendRequest(
					PAY_REPORT_URL, params);
			Log.d("PaymentReportTask", "payment report done,response message=" + result);
		} catch (Exception e) {
			Log.e("PaymentReportTask", "payment report failed,error=" + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
}
