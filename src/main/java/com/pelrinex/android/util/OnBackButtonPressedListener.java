/*
 * Callback notified when the back button is pressed.
 */
package com.pelrinex.android.util;

public interface OnBackButtonPressedListener
{
	void onBackButtonPressed();
}
