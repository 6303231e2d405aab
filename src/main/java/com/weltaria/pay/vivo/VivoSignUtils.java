/*
 * Produces the signature that signs the orders and that UtilTool.checkSignatrue recomputes to
 * check answers. Any change to the string built here therefore changes the result on both sides.
 */
package com.weltaria.pay.vivo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs order parameters: MD5 over the sorted name=value pairs, then the key.
 */
public class VivoSignUtils {

	public static String getVivoSign(Map<String, String> params, String key) {
		StringBuilder sb = new StringBuilder();
		// TreeMap orders the keys by String.compareTo, so uppercase letters sort before lowercase
		// ones. A null key in params makes this copy throw NullPointerException.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			String value = entry.getValue();
			// empty values and the signature fields themselves are not signed
			if (value == null || value.length() == 0 || "signature".equals(entry.getKey())
					|| "signMethod".equals(entry.getKey())) {
				continue;
			}
			// For example, {b=2, a=1, c=, signature=x} with key K builds the text "a=1&b=2&K"; the
			// & before the key stays in place.
			sb.append(entry.getKey()).append('=').append(value).append('&');
		}
		sb.append(key);
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest(sb.toString().getBytes("UTF-8"))) {
				// Each byte becomes two hex digits, so the result is always 32 lowercase
				// characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			// Every Java platform must provide MD5 and UTF-8, so this path is not expected in
			// practice; if it happens, the error is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
