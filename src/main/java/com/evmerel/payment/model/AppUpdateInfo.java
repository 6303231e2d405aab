/*
 * Parses the update answer once, in the constructor, and only exposes the fields. A missing key
 * takes a default: respCode null, hasNewVersion false, verName and downloadUrl empty. When the
 * text is not JSON at all, the error is logged and every field keeps its Java default. verName and
 * downloadUrl are then null rather than empty.
 */
package com.evmerel.payment.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update server's answer: {"respCode":"200","hasNewVersion":true,"verName":"..",
 * "downloadUrl":".."}. An answer that cannot be parsed keeps no respCode and no new version.
 */
public class AppUpdateInfo {

	private String respCode;
	private boolean hasNewVersion;
	private String verName;
	private String downloadUrl;

	public AppUpdateInfo(String json) {
		try {
			JSONObject object = new JSONObject(json);
			// The null fallback makes a missing respCode read as null rather than "", which
			// getRespCode's callers can tell apart from an empty code.
			respCode = object.optString("respCode", null);
			// optBoolean also takes the text "true" or "false"; anything else gives the false
			// fallback.
			hasNewVersion = object.optBoolean("hasNewVersion", false);
			verName = object.optString("verName", "");
			downloadUrl = object.optString("downloadUrl", "");
		} catch (JSONException e) {
			Log.e("AppUpdateInfo", "parse update answer failed,error=" + e.getMessage());
		}
	}

	/**
	 * @return the answer's result code, "200" when the query succeeded; null when the answer
	 *         could not be read
	 */
	public String getRespCode() {
		return respCode;
	}

	public boolean hasNewVersion() {
		return hasNewVersion;
	}

	public String getVerName() {
		return verName;
	}

	/**
	 * @return the address the new version is downloaded from
	 */
	public String getDownloadUrl() {
		return downloadUrl;
	}
}
