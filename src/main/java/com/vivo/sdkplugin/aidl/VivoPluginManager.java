/*
 * Reports whether the plugin package is installed by asking the package manager for its info.
 * NameNotFoundException means it is absent, and flags 0 request only the basic record.
 */
package com.vivo.sdkplugin.aidl;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Knows the separate pay plugin app, which may be installed beside the game.
 */
public class VivoPluginManager {
    private static final String PLUGIN_PACKAGE = "com.vivo.sdkplugin";

    public static boolean checkIfAPKExits(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
