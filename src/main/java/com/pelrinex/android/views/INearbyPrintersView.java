package com.pelrinex.android.views;

import com.pelrinex.api.models.Location;

/**
 * Interface for accessing when the nearby printers should be updated
 */
public interface INearbyPrintersView extends IPrintContextView {
	/**
	 * Sets the nearby printers to the view
	 * @param locations
	 */
	void setNearbyPrinters(Location[] locations);
    
	/**
	 * Dismisses the busy dialog
	 */
	void dismissBusyDialog();
	
	/**
	 * Shows the busy dialog 
	 */
	void showBusyDialog();
	
	/**
	 * Notifies of any errors that occur
	 */
	void onError(Exception ex);
}
