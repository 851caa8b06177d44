/*
 * Declares starting a print job and returning home from the summary screen.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.views.IPrintSummaryView;

public interface IPrintSummaryPresenter extends IDataServicePresenter, IBasePresenter<IPrintSummaryView> {

    void requestPrint();

    void openHomeView();
}
