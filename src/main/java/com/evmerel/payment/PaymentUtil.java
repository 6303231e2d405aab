package com.evmerel.payment;

/**
 * Addresses used by the payment action reports.
 */
public class PaymentUtil {

	/**
	 * Address the action details request is posted to.
	 */
	public static final String actionDetailsUrl = "https://pay.payment-service.example/vcoin/activity/actionDetails";
}
