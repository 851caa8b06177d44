package com.pelrinex.android.views;

/**
 * The interface for launching home activity 
 */
public interface IHomeView extends IBaseViewMediator{
	/**
	 * Launches a given URL.
	 * @param url The URL to launch
	 */
	void launchUrl(String url);
}
