package com.pelrinex.android.views;

/**
 * Defines the contract for views that need access to the base view
 * without directly holding the actual activity.
 */
public interface IBaseViewMediator {
	/**
	 * Retrieves the IBaseView instance representing the mediator
	 * @return A handle to the IBaseView mediating
	 */
	IBaseView getBaseView();
}
