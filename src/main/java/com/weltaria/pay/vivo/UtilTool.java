/*
 * Stateless helpers for the pay screens. The largest one reads a JSON answer into a string map,
 * recomputes its signature through VivoSignUtils.getVivoSign and compares the result with the
 * signature the answer carries.
 */
package com.weltaria.pay.vivo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class UtilTool {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When there is no active network the call gives null, and that counts as unavailable.
		return info != null && info.isConnected();
	}

	public static void showPayMessage(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static boolean checkStringNull(String str) {
		// This is true for null and for "", and false for a string made only of spaces.
		return str == null || str.length() == 0;
	}

	/**
	 * True only when the answer's signature matches its other fields, signed with the key that
	 * PayManager signs the order with.
	 */
	public static boolean checkSignatrue(Context context, String json) {
		try {
			JSONObject jsonVo = new JSONObject(json);
			Map<String, String> params = new HashMap<String, String>();
			for (Iterator<String> keys = jsonVo.keys(); keys.hasNext();) {
				String key = keys.next();
				// getString turns numbers, booleans and nested objects into their text, so every
				// value is signed as text, which is what getVivoSign expects.
				params.put(key, jsonVo.getString(key));
			}
			String signature = params.get("signature");
			// An answer without a signature field fails the check. getVivoSign skips the signature
			// field itself, so the value being checked never feeds its own hash.
			return signature != null && signature.equals(VivoSignUtils.getVivoSign(params, ""));
		} catch (Exception e) {
			e.printStackTrace();
			// Malformed JSON or any other error counts as a failed check and is not rethrown.
			return false;
		}
	}
}
