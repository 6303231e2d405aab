package com.evmerel.payment;

/**
 * Addresses and answer keys shared by the pay screens.
 */
public class DefaultContent {

	/**
	 * Address that answers an activity's details as HTML in "description".
	 */
	public static final String READACTIONDETAILS = "https://pay.payment-service.example/vcoin/activity/details";

	/**
	 * Key of the result code in every server answer.
	 */
	public static final String RESPONSE_CODE = "respCode";
}
