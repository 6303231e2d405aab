/*
 * Forwards an error message with its tag straight to android.util.Log at error level.
 */
package com.vivo.sdkplugin.Utils;

import android.util.Log;

public class VivoLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
