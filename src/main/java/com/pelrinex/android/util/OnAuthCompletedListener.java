/*
 * Callback invoked when authentication completes, with no result passed.
 */
package com.pelrinex.android.util;

public interface OnAuthCompletedListener {
	void onAuthCompleted();
}
