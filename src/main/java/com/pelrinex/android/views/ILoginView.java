package com.pelrinex.android.views;

/**
 * The interface for the login screen
 */
public interface ILoginView extends IBaseViewMediator {
	/**
	 * Called when the login process has completed 
	 */
	void onAuthCompleted();
	
	/**
	 * Dismisses the current virtual keyboard 
	 */
	void dismissKeyboard();
}
