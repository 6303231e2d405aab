/*
 * Stateless helpers shared by the pay screens; each works only from its arguments and the Context.
 * The two channel lookups pick arrays by the same type rule, so their indexes line up. The
 * process-based helper blocks until its command exits.
 */
package com.evmerel.payment.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;

import com.vivo.sdkplugin.Utils.MResource;
import com.weltaria.pay.vivo.VivoSignUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Map;

public class UtilTool {

	/**
	 * Drawable of the eye that shows the password.
	 */
	public static final String BBK_PUBLIC_DRAWABLE_OPEN_EYE = "bbk_eye_open";

	/**
	 * Drawable of the eye that hides the password.
	 */
	public static final String BBK_PUBLIC_DRAWABLE_CLOSE_EYE = "bbk_eye_close";

	/**
	 * Name of the plugin APK copied into the cache directory.
	 */
	private static final String PLUGIN_CACHE_NAME = "payment_plugin.apk";

	/**
	 * @return the pay channel names: array "bbk_payment_type" for type 1,
	 *         "bbk_payment_type_s" for any other type
	 */
	public static String[] getPaymentChannalByType(Context context, int type) {
		// Only type 1 picks the plain array; 0, 2 or a negative type all pick the "_s" one.
		String name = (type == 1) ? "bbk_payment_type" : "bbk_payment_type_s";
		return context.getResources().getStringArray(
				MResource.getIdByName(context, "array", name));
	}

	/**
	 * @return the pay channel icons, in the order of getPaymentChannalByType: array
	 *         "bbk_payment_type_icons" for type 1, "bbk_payment_type_icons_s" else
	 */
	public static TypedArray getPaymentChannalIconsByType(Context context, int type) {
		String name = (type == 1) ? "bbk_payment_type_icons"
				: "bbk_payment_type_icons_s";
		// The caller should recycle the returned TypedArray once its icons are read.
		return context.getResources().obtainTypedArray(
				MResource.getIdByName(context, "array", name));
	}

	/**
	 * @return true when the text is null or empty
	 */
	public static boolean checkStringNull(String str) {
		// Whitespace counts as text: " " returns false.
		return str == null || str.length() == 0;
	}

	/**
	 * Turns an amount in fen into yuan text with two decimals: 1234 gives "12.34", 5 gives
	 * "0.05".
	 */
	public static String fenToYuan(long fen) {
		// valueOf with scale 2 treats fen as the unscaled value, and toPlainString keeps exponent
		// notation out: -5 gives "-0.05" and 100 gives "1.00".
		return BigDecimal.valueOf(fen, 2).toPlainString();
	}

	/**
	 * @return the path in the app's cache directory the pay plugin APK is copied to
	 */
	public static String generatePluginCachePath(Context context) {
		// Only builds the path; the file is neither created nor checked.
		return new File(context.getCacheDir(), PLUGIN_CACHE_NAME)
				.getAbsolutePath();
	}

	/**
	 * Changes the file's mode with the chmod command, such as chmod("755", path), and waits for
	 * it to end.
	 */
	public static void chmod(String mode, String path) {
		try {
			Process process = Runtime.getRuntime().exec(
					new String[] { "chmod", mode, path });
			// The exit status and any exception are logged, not returned.
			int status = process.waitFor();
			Log.d("UtilTool", "chmod " + mode + " " + path + ",status=" + status);
		} catch (Exception e) {
			Log.e("UtilTool", "chmod failed,error=" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Signs the parameters with the key, by the rule of VivoSignUtils.getVivoSign: lower-case
	 * hex MD5 over "name=value" pairs sorted by name and joined by "&" (empty values,
	 * "signature" and "signMethod" left out), followed by "&" and the key.
	 */
	public static String generateSignture(Map<String, String> params, String key) {
		return VivoSignUtils.getVivoSign(params, key);
	}
}
