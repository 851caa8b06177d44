/*
 * Declares fetching terms of service by id and continuing to the print summary view.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.views.ITermsOfServiceView;

public interface ITermsOfServicePresenter extends IBasePresenter<ITermsOfServiceView> {

    void requestGetTermsOfService(int tosId);

    void openPrintSummaryView();
}
