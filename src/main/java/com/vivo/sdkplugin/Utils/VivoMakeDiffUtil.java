/*
 * Supplies the identity values the pay module reports. The origin and SDK version are fixed
 * constants whatever context is passed, while the package name is read from the account
 * preferences on every call.
 */
package com.vivo.sdkplugin.Utils;

import android.content.Context;

import com.vivo.sdkplugin.accounts.BBKAccountManager;

/**
 * Values that tell this embedded pay module apart from the separate plugin app ("1").
 */
public class VivoMakeDiffUtil {
    private static final String ORIGIN = "2";
    private static final String SDK_VERSION = "2.0.9";

    public static String getValOrigin(Context context) {
        return ORIGIN;
    }

    /** The game package kept in the account, empty when none. */
    public static String getPackageName(Context context) {
        return new BBKAccountManager(context).getGamePackageName();
    }

    public static String getSdkApkVersion(Context context) {
        return SDK_VERSION;
    }
}
