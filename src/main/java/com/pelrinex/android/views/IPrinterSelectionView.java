package com.pelrinex.android.views;

import com.pelrinex.api.models.Printer;

/**
 * Methods for managing the Printers selection screen 
 */
public interface IPrinterSelectionView extends IPrintContextView {
	/**
	 * The callback for when the list of printers has been loaded 
	 * @param printers
	 */
	void onPrintersReceived(Printer[] printers);
}
