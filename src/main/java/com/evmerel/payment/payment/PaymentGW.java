/*
 * Runs a card payment off the UI thread. A recharge or a plain order is submitted first, and its
 * result is asked for only after a respCode of "200". The answer's payResult then decides between
 * the two messages. Every failure, whether thrown or answered, ends as PAY_FAIL. The single
 * message is sent after the try, so it always goes out.
 */
package com.evmerel.payment.payment;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.evmerel.payment.model.OrderInfo;

import org.json.JSONObject;

/**
 * Pays an order with a game card: submits the card order, then asks for its result, and posts
 * the outcome to the caller's handler as message PAY_SUCCESS or PAY_FAIL.
 */
public class PaymentGW extends PaymentHelper {

	/**
	 * what of the message posted when the order was paid.
	 */
	public static final int PAY_SUCCESS = 0;

	/**
	 * what of the message posted when the order was not paid or a request failed.
	 */
	public static final int PAY_FAIL = 1;

	/**
	 * The card pay channel.
	 */
	private static final int CARD_PAYMENT_TYPE = 4;

	/**
	 * Used only in the start log.
	 */
	private String payDesc;

	public PaymentGW(Activity context, String payDesc) {
		super(context);
		this.payDesc = payDesc;
	}

	/**
	 * Starts the card payment on a worker thread and returns at once; exactly one message goes
	 * to the handler when it ends. A recharge (OrderInfo.mIsRecharge) uses the recharge requests
	 * and keeps the answer's recharge order number on the order.
	 */
	public void payment(Activity activity, final Handler handler,
			final OrderInfo orderInfo) {
		Log.d("PaymentGW", "payment start,desc=" + payDesc + ",recharge="
				+ OrderInfo.mIsRecharge);
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean paid = false;
				try {
					String result = null;
					if (OrderInfo.mIsRecharge) {
						JSONObject json = initialRecharge(orderInfo,
								CARD_PAYMENT_TYPE);
						// optString gives "" for a missing respCode and "200" for a numeric 200,
						// so both kinds of answer compare as text.
						if ("200".equals(json.optString("respCode"))) {
							// The number is stored on the order before the order goes to
							// detectRechargeResult.
							orderInfo.setRechargeOrderNumber(json
									.optString("rechargeOrderNumber"));
							result = detectRechargeResult(orderInfo,
									CARD_PAYMENT_TYPE);
						}
					} else {
						JSONObject json = initialPay(orderInfo, CARD_PAYMENT_TYPE);
						if ("200".equals(json.optString("respCode"))) {
							result = detectPayResult(orderInfo, CARD_PAYMENT_TYPE);
						}
					}
					// payResult "0" is paid; any other value, or no answer, is not.
					if (result != null) {
						paid = "0".equals(new JSONObject(result)
								.optString("payResult"));
					}
				} catch (Exception e) {
					Log.e("PaymentGW", "card payment failed,error=" + e.getMessage());
					e.printStackTrace();
				}
				Log.d("PaymentGW", "card payment done,paid=" + paid);
				// The message is posted to the handler's looper thread, not handled on this
				// worker.
				handler.sendEmptyMessage(paid ? PAY_SUCCESS : PAY_FAIL);
			}
		}).start();
	}
}
