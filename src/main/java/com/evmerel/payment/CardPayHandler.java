/*
 * Binds the card screen's result to the main thread: because the handler uses the main looper,
 * returnPayResult runs there, whichever thread PaymentGW posts from.
 */
package com.evmerel.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.evmerel.payment.payment.PaymentGW;

/**
 * Runs on the main thread and turns the outcome posted by PaymentGW into the card screen's
 * result: Activity.RESULT_OK when the card paid, 1 when it did not. Code 4 is left to the back key.
 */
final class CardPayHandler extends Handler {

	private JCardActivity activity;

	CardPayHandler(JCardActivity activity) {
		// The main looper is named explicitly, so the handler works even when it is built on a
		// thread that has no looper.
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		Log.d("CardPayHandler", "card pay outcome=" + message.what);
		switch (message.what) {
		case PaymentGW.PAY_SUCCESS:
			activity.returnPayResult(Activity.RESULT_OK);
			break;
		case PaymentGW.PAY_FAIL:
			activity.returnPayResult(1);
			break;
		// Any other code leaves the screen open and unchanged.
		default:
			break;
		}
		super.handleMessage(message);
	}
}
