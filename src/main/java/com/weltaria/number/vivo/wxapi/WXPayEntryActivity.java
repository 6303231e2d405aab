/*
 * An Android activity with no layout and no result; its onCreate calls finish right after the
 * superclass call.
 */
package com.weltaria.number.vivo.wxapi;

import android.app.Activity;
import android.os.Bundle;

/**
 * Entry for the WeChat app's pay answer; this game does not use WeChat pay, so it ends at once.
 */
public class WXPayEntryActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
