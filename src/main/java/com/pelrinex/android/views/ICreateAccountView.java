package com.pelrinex.android.views;

/**
 * The interface for creating new accounts
 */
public interface ICreateAccountView extends IBaseViewMediator {
	/**
	 * Called when the account creation has completed 
	 */
	void onCreateAccountCompleted();
	
	/**
	 * Dismisses the current keyboard
	 */
	void dismissKeyboard();
	
	/**
	 * Clears the fields
	 */
	void clearInput();
}
