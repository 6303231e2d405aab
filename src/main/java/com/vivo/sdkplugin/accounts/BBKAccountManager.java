/*
 * Thin getters and setters over one preferences file, each with a default: "" for text, 0 for
 * numbers and false for flags. Android hands out one SharedPreferences object per file name within
 * a process, so separate instances see each other's writes.
 */
package com.vivo.sdkplugin.accounts;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account state of the pay module, kept in the SharedPreferences file "VivoBaseAccount".
 */
public class BBKAccountManager {
    private final SharedPreferences preferences;

    public BBKAccountManager(Context context) {
        preferences = context.getSharedPreferences("VivoBaseAccount", Context.MODE_PRIVATE);
    }

    public String getGamePackageName() {
        return preferences.getString("gamePackageName", "");
    }

    public void setGamePackageName(String packageName) {
        // commit writes to storage before returning, and getters see the new value at once.
        preferences.edit().putString("gamePackageName", packageName).commit();
    }

    public int getSdkVerCode() {
        return preferences.getInt("sdkVerCode", 0);
    }

    public boolean getApkPluginStarted() {
        return preferences.getBoolean("apkPluginStarted", false);
    }

    public String getmainOpenId() {
        return preferences.getString("mainOpenId", "");
    }

    public void setmainOpenId(String openId) {
        preferences.edit().putString("mainOpenId", openId).commit();
    }

    public String getOpenId() {
        return preferences.getString("openId", "");
    }

    public boolean getVisitor() {
        return preferences.getBoolean("visitor", false);
    }

    public String getAppId() {
        return preferences.getString("appId", "");
    }

    /** 0 unknown, 1 followed, 2 the user declined. */
    public int getGameFollowState() {
        return preferences.getInt("gameFollowState", 0);
    }

    /**
     * Writes the same key that getGameFollowState reads, so the state follows its 0, 1, 2 rule.
     */
    public void setGameFollowChecked(int state) {
        preferences.edit().putInt("gameFollowState", state).commit();
    }
}
