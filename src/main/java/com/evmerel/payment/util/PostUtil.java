/*
 * getJsonForPost is the Context-free counterpart of NetworkRequestAgent.sendRequest. It uses the
 * same toServer redirection, but posts with a plain HttpURLConnection whose answer must be status
 * 200 and a JSON object. getSignatureForPost only forwards to UtilTool.generateSignture, passing
 * the address as that method's key argument.
 */
package com.evmerel.payment.util;

import android.util.Log;

import com.evmerel.payment.network.NetworkRequestAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form posts that need no Context, and the request signatures keyed by address.
 */
public class PostUtil {

	/**
	 * Posts the pairs as a UTF-8 form with HttpURLConnection (to the server that
	 * NetworkRequestAgent.toServer names) and waits for the answer. Runs in the calling thread.
	 * 
	 * @return the JSON answer
	 * @throws IOException
	 *             when the post fails or the server answers an error status
	 * @throws JSONException
	 *             when the answer is not a JSON object
	 */
	public static JSONObject getJsonForPost(String url, NameValuePair[] nameValuePairs)
			throws IOException, JSONException {
		String address = NetworkRequestAgent.toServer(url);
		// The body is encoded once to bytes so its exact length is known: pairs a=1 and b="x y"
		// give "a=1&b=x+y", which is 9 bytes.
		byte[] body = URLEncodedUtils.format(Arrays.asList(nameValuePairs), "UTF-8")
				.getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(address)
				.openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// A fixed length sends Content-Length and streams the body without buffering; writing
			// more or fewer bytes than body.length makes the post fail.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
				out.flush();
			} finally {
				out.close();
			}

			int status = connection.getResponseCode();
			// Any other status, 201 and 204 included, counts as failure before the body is read.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("post to " + address + " failed,status=" + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					answer.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			// Decoding only after all chunks are joined keeps a multibyte UTF-8 character that
			// spans two 1024-byte reads intact.
			String text = answer.toString("UTF-8");
			Log.d("PostUtil", "post to " + address + " done,response message=" + text);
			return new JSONObject(text);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * @return the signature of the request parameters, keyed by the address they go to
	 */
	public static String getSignatureForPost(String url, Map<String, String> params) {
		return UtilTool.generateSignture(params, url);
	}
}
