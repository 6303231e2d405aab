/*
 * Narrows BackButtonListener to a JCardActivity; all behaviour is inherited unchanged.
 */
package com.evmerel.payment;

/**
 * The back arrow of the card screen; acts as its back key.
 */
final class BackClickListener extends BackButtonListener {

	BackClickListener(JCardActivity activity) {
		super(activity);
	}
}
