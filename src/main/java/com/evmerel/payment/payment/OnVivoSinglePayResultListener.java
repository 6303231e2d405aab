package com.evmerel.payment.payment;

/**
 * Receives the outcome of a single payment.
 */
public interface OnVivoSinglePayResultListener {

	/**
	 * @param transNo
	 *            the order's number
	 * @param success
	 *            whether the order was paid
	 * @param code
	 *            the result code
	 * @param msg
	 *            the result message
	 */
	void payResult(String transNo, boolean success, String code, String msg);
}
