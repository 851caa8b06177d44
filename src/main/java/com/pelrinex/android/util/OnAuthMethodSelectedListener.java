/*
 * Callback reporting whether the user chose to create an account or log in.
 */
package com.pelrinex.android.util;

public interface OnAuthMethodSelectedListener {
	void onCreateAccountSelected();
	void onLoginSelected();
}
