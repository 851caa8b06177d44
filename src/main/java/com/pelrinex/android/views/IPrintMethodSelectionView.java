package com.pelrinex.android.views;

import android.net.Uri;

import com.pelrinex.api.models.UserModel;

import java.io.File;

/**
 * The interface for managing Print selection screen 
 */
public interface IPrintMethodSelectionView extends IPrintContextView {
	/**
	 * Navigates back to home
	 */
	void navigateHome();

	/**
	 * If the cache IO is done through a File, returns the directory path
	 * @return
	 */
	File getCacheDir();

	/**
	 * Launches the file Uri with a new intent and present the PDF preview of the document
	 * @param cacheFileUri
	 */
	void launchPreview(Uri cacheFileUri);

	/**
	 * Method called to signal the view to navigate to the Nearby Printers page
	 * @param info
	 */
	void navigateToNearbyPrinters(UserModel info);

	/**
	 * Sets the My printers button to disabled and says that there are no printers available
	 */
	void disableMyPrinters();

	/**
	 * Sets the Nearby printers button to disabled and says that there are no printers available 
	 */
	void disableNearbyPrinters();

	/**
	 * Sets the My Company printers to disabled and says that there are no printers available
	 */
	void disableMyCompanyPrinters();
	
	/**
	 * Launches the preview of the PDF 
	 */
	void launchPreview();
	
	/**
	 * Opens the fax screen for the given user, like the other navigateTo methods.
	 */
	void navigateToFax(UserModel info);

	/**
	 * Disables the fax option, in the same way as the other disable methods above.
	 */
	void disableFax();

	/**
	 * The printer-list navigations pass the user model on to the next screen.
	 */
	void navigateToMyCompanyPrinters(UserModel info);

	void navigateToMyPrinters(UserModel info);
}
