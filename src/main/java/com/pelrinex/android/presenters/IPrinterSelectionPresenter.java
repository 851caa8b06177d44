/*
 * Declares loading the printer list and moving on to the print summary screen.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.views.IPrinterSelectionView;

public interface IPrinterSelectionPresenter extends IBasePresenter<IPrinterSelectionView> {

    void requestGetPrinters();

    void openPrintSummaryScreen();
}
