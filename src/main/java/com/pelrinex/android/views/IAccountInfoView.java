package com.pelrinex.android.views;

import com.pelrinex.api.models.UserModel;

/**
 * The interface for getting updated information about the Account 
 */
public interface IAccountInfoView extends IBaseViewMediator {
	/**
	 * Called when User information is retrieved
	 * @param userInfo
	 */
	void onUserInfoRetrieved(UserModel userInfo);
	
	/**
	 * Called when the User information was saved to Breezy
	 */
	void onSaveComplete();
}
