/*
 * Each method forwards to MResource.getIdByName with a fixed resource type. A name not in the
 * package yields 0, which later calls such as setContentView or getString reject with
 * Resources.NotFoundException.
 */
package com.evmerel.payment.util;

import android.content.Context;

import com.vivo.sdkplugin.Utils.MResource;

/**
 * Resource ids by name, so the pay screens do not depend on a fixed R class.
 */
public class ResourceUtil {

	public static int getLayoutId(Context context, String name) {
		return MResource.getIdByName(context, "layout", name);
	}

	public static int getId(Context context, String name) {
		return MResource.getIdByName(context, "id", name);
	}

	public static int getStringId(Context context, String name) {
		return MResource.getIdByName(context, "string", name);
	}

	public static int getDrawableId(Context context, String name) {
		return MResource.getIdByName(context, "drawable", name);
	}
}
