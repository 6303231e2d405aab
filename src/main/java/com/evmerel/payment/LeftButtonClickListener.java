/*
 * Narrows BackButtonListener to a JCardActivity for its title bar's left button, adding nothing.
 */
package com.evmerel.payment;

/**
 * The title bar's left button of the card screen; acts as its back key.
 */
final class LeftButtonClickListener extends BackButtonListener {

	LeftButtonClickListener(JCardActivity activity) {
		super(activity);
	}
}
