/*
 * Lets any view stand in for the back key: each click calls the held activity's onBackPressed, so
 * the same cancel handling runs as for the key.
 */
package com.evmerel.payment;

import android.app.Activity;
import android.view.View;

/**
 * A click acts as the back key of the activity: its onBackPressed runs.
 */
class BackButtonListener implements View.OnClickListener {

	private Activity activity;

	BackButtonListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBackPressed();
	}
}
