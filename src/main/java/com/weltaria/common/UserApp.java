/*
 * An Android application class that records itself in a static field when it is created and then
 * initialises the pay manager singleton. Other code reaches the application through curApp, for
 * example NetworkRequestAgent when it builds its request agent. The two LogD helpers wrap Log.d,
 * one with this class's tag and one with the caller's tag.
 */
package com.weltaria.common;

import android.app.Application;
import android.util.Log;

import com.weltaria.ad.PayManagerTemplate;

/**
 * The game's application: keeps the running instance and starts the pay manager.
 */
public class UserApp extends Application {

	private static final String TAG = "UserApp";
	/**
	 * This stays null until onCreate runs, so curApp returns null before the application has been
	 * created.
	 */
	private static UserApp instance = null;

	public static UserApp curApp() {
		return instance;
	}

	public static void LogD(String msg) {
		Log.d(TAG, msg);
	}

	public static void LogD(String tag, String msg) {
		Log.d(tag, msg);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is set before the pay manager's init, so anything that init reaches through curApp
		// already sees this instance.
		instance = this;
		PayManagerTemplate.getInstance().init(this);
	}
}
