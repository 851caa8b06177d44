/*
 * Declares navigation from the print-path screen to nearby, company or personal printers, or to
 * fax.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.views.IPrintPathView;

public interface IPrintPathPresenter extends IBasePresenter<IPrintPathView> {

    void openNearbyPrintersView();

    void openMyCompanyPrintersView();

    void openMyPrintersView();

    void openFaxView();
}
