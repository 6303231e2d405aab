/*
 * Hands order parameters to the com.evmerel.payment.network.NetworkRequestAgent, built on the
 * running UserApp, for a fixed trade address. Any exception, including one raised while building
 * that agent, is logged and returned as null, so callers test for null instead of catching.
 */
package com.weltaria.pay.vivo;

import com.weltaria.common.UserApp;

import org.apache.http.NameValuePair;

/**
 * Posts the game's order to the order server.
 */
public class NetworkRequestAgent {

	private static final String INITIAL_PAYMENT_URL = "https://pay.vendor.example/vcoin/trade";

	/** The answer's text, null on failure. */
	public String initialPayment(NameValuePair[] nameValuePairs) {
		try {
			return new com.evmerel.payment.network.NetworkRequestAgent(UserApp.curApp())
					.sendRequest(INITIAL_PAYMENT_URL, nameValuePairs);
		} catch (Exception e) {
			UserApp.LogD("initialPayment failed:" + e.getMessage());
			return null;
		}
	}
}
