package com.pelrinex.android.views;

import com.pelrinex.api.models.UserModel;

/**
 * The interface for sending a fax
 */
public interface ISendFaxView extends IBaseViewMediator {
	/**
	 * Opens the credit purchase screen.
	 */
	void navigateToBuyCredits();

	/**
	 * Returns the current user's model.
	 */
	UserModel getUserInfo();
}
