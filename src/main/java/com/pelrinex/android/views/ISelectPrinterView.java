package com.pelrinex.android.views;

import com.pelrinex.api.models.Printer;

/**
 * Printer choice within the current print context. It shows either the list or a no-printers
 * message.
 */
public interface ISelectPrinterView extends IPrintContextView {
    /**
     * Notifies the view that it should show the specified printers
     * @param printers The list of printers to show in the view
     */
    void showPrinters(Printer[] printers);
    
    /**
     * Shows any messaging that may let the user know that there are no printers available
     */
    void showNoPrinters();
    
    /**
     * Navigates to the SelectPrintOptions page in the navigation stack
     * @param printer The selected printer
     */
	void navigateToSelectPrintOptions(Printer printer);
}
