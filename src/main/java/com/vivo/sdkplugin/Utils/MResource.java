/*
 * Calls Resources.getIdentifier each time, a lookup by name at run time rather than a compiled R
 * constant, always against the caller's own package.
 */
package com.vivo.sdkplugin.Utils;

import android.content.Context;

/**
 * Looks up resource ids by type and name in the context's package, 0 when there is none.
 */
public class MResource {
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
