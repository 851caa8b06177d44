package com.pelrinex.android.views;

/**
 * The interface for managing the Account that is currently logged in 
 */
public interface IAccountView extends IBaseViewMediator {
	/**
	 * Called when the save operation successfully completes
	 */
	void onSaveComplete();
	
	/**
	 * Called when the save operation fails
	 */
	void onSaveFailed();
}
