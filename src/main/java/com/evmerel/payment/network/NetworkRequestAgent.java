/*
 * Sends form posts through HttpConnectSDK and turns its callback into a return value. sendRequest
 * copies the pairs into a map and rewrites the address with toServer. It then lets connect report
 * into a RequestResponse in the same thread, and throws unless the reported code is 300.
 * checkForPayAppUpdate turns an IOException into null, while sendAndWaitResponse passes it on.
 * toServer is static and PostUtil uses it too, so one system property redirects both kinds of
 * post.
 */
package com.evmerel.payment.network;

import android.content.Context;
import android.util.Log;

import com.vivo.sdkplugin.net.HttpConnectSDK;
import com.vivo.sdkplugin.net.HttpResponedSDK;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.NameValuePair;

/**
 * Posts the pay screens' requests through HttpConnectSDK and hands back the answer's text.
 */
public class NetworkRequestAgent {

	/**
	 * System property naming the server that takes every request in place of the address's
	 * scheme, host and port, for example "http://127.0.0.1:8765".
	 */
	private static final String SERVER_PROPERTY = "payment.server";

	/**
	 * Retries HttpConnectSDK makes after a failed attempt.
	 */
	private static final int RETRY_COUNT = 2;

	/**
	 * Each sendRequest builds its own HttpConnectSDK and RequestResponse from this context, so
	 * calls share nothing else.
	 */
	private Context context;

	public NetworkRequestAgent(Context context) {
		this.context = context;
	}

	/**
	 * With the property "payment.server" set, the address goes to that server with its own path
	 * and query: "https://pay.example/vcoin/epay" becomes "http://127.0.0.1:8765/vcoin/epay".
	 * Unset, the address is returned as written.
	 */
	public static String toServer(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0) {
			return url;
		}
		try {
			// getFile is the path followed by the query, if any.
			return server + new URL(url).getFile();
		} catch (MalformedURLException e) {
			Log.e("NetworkRequestAgent", "bad address " + url + ",error=" + e.getMessage());
			return url;
		}
	}

	/**
	 * Posts the pairs as a form and waits for the answer. Runs the network call in the calling
	 * thread, so it must not be called from the main thread.
	 * 
	 * @return the answer's text
	 * @throws IOException
	 *             when the request did not get an answer (any result code but 300)
	 */
	public String sendRequest(String url, NameValuePair... nameValuePairs)
			throws IOException {
		// Duplicate names keep the last value: ("a","1") then ("a","2") posts a=2. No pairs posts
		// an empty form.
		HashMap<String, String> requestMap = new HashMap<String, String>();
		for (NameValuePair pair : nameValuePairs) {
			requestMap.put(pair.getName(), pair.getValue());
		}

		String address = toServer(url);
		RequestResponse response = new RequestResponse();
		HttpConnectSDK connect = new HttpConnectSDK(context, null, null);
		try {
			connect.connect(address, requestMap,
					HttpConnectSDK.CONNECT_TYPE_HTTPCLIENT_POST, RETRY_COUNT, null,
					response);
		} finally {
			// disconnect runs even when connect throws, so the connection is released before the
			// exception leaves.
			connect.disconnect();
		}

		// code starts at 0, so a connect that never calls respond also lands here as a failure.
		if (response.code != 300) {
			throw new IOException("request to " + address + " failed,code="
					+ response.code);
		}
		return response.result;
	}

	/**
	 * Posts the update query.
	 * 
	 * @return the answer's text, null when the request failed
	 */
	public String checkForPayAppUpdate(String url, NameValuePair[] nameValuePairs) {
		String result = null;
		try {
			result = sendRequest(url, nameValuePairs);
		} catch (IOException e) {
			Log.e("NetworkRequestAgent", "check for update failed,error=" + e.getMessage());
		}
		return result;
	}

	/**
	 * Posts the pairs and waits for the answer, as sendRequest.
	 */
	public String sendAndWaitResponse(String url, NameValuePair[] nameValuePairs)
			throws IOException {
		return sendRequest(url, nameValuePairs);
	}

	/**
	 * Keeps the result code and text HttpConnectSDK reports; it reports in the thread that
	 * called connect, before connect returns.
	 */
	private static final class RequestResponse implements HttpResponedSDK {
		int code = 0;
		String result;

		@Override
		public void respond(HttpConnectSDK connect, Object userData, int code,
				String result) {
			this.code = code;
			this.result = result;
		}
	}
}
