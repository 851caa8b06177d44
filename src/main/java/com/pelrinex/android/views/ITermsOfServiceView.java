package com.pelrinex.android.views;

import com.pelrinex.api.models.Terms;

/**
 * The interface for interacting with the Terms of Service 
 */
public interface ITermsOfServiceView extends IPrintContextView { 

	/**
	 * Callback for providing the terms to the client 
	 * @param terms
	 */
	void onTermsReceived(Terms terms);
}
