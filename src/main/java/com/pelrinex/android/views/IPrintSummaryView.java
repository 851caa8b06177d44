package com.pelrinex.android.views;

/**
 * The interface for managing the PrintSummaryView 
 */
public interface IPrintSummaryView extends IPrintContextView {
	
	/**
	 * Called when the print request finishes without error.
	 */
	void onPrintRequestSuccess();
	
	/**
	 * Notifies the client how much of the data has definitely been uploaded to the server
	 * @param bytesUploaded
	 */
	void onUploadProgress(long bytesUploaded);
}
