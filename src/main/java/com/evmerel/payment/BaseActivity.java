/*
 * Title bar helpers for the pay screens. Each call looks its view up again by name through
 * ResourceUtil.getId, and nothing is cached. The helpers must run after setContentView: before it,
 * findViewById finds no view and the call throws. showTitleLeftButton and setLeftButtonGone only
 * change visibility, so they can be called in either order.
 */
package com.evmerel.payment;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evmerel.payment.util.ResourceUtil;

/**
 * Title bar helpers for the pay screens. Each screen's layout must hold a "title" TextView and a
 * "titleLeftBtn" view (a Button or TextView when its text is set).
 */
public class BaseActivity extends Activity {

	/**
	 * sets the title text of the title bar.
	 * 
	 * @param resId
	 *            string resource of the title
	 */
	public void showTitleMessage(int resId) {
		// The cast means a "title" view that is not a TextView fails with a ClassCastException
		// here.
		TextView title = (TextView) findViewById(ResourceUtil.getId(
				getApplication(), "title"));
		title.setText(resId);
	}

	/**
	 * shows the left button of the title bar with the given text.
	 * 
	 * @param resId
	 *            string resource of the button text
	 */
	public void showTitleLeftButton(int resId) {
		TextView leftButton = (TextView) findViewById(ResourceUtil.getId(
				getApplication(), "titleLeftBtn"));
		// The button is made visible before its text is set; a layout that starts it hidden shows
		// it only through this call.
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setText(resId);
	}

	/**
	 * sets the listener of the left button of the title bar.
	 */
	public void onTitleLeftButtonPressed(View.OnClickListener listener) {
		// A view keeps one click listener, so this replaces any listener set earlier.
		findViewById(ResourceUtil.getId(getApplication(), "titleLeftBtn"))
				.setOnClickListener(listener);
	}

	/**
	 * hides the left button of the title bar.
	 */
	public void setLeftButtonGone() {
		findViewById(ResourceUtil.getId(getApplication(), "titleLeftBtn"))
				.setVisibility(View.GONE);
	}
}
