/*
 * Supplies the summary flow's upload settings by asking the API client for the public key of the
 * endpoint selected in the print context.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.views.ISummaryView;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.models.UploadSettings;

public class PrinterSummaryPresenter extends SummaryPresenter {

    public PrinterSummaryPresenter(ISummaryView view) {
        super(view);
    }

    @Override
    protected UploadSettings getPublicKey() {
        // Any failure, including a null print context or endpoint, is passed to the view's
        // onError, and the method then returns null.
        try {
            return BreezyClient.getInstance().getPublicKey(
                    getView().getPrintContext().getSelectedEndpoint().getEndpointId());
        } catch (Exception e) {
            getView().onError(e);
        }
        return null;
    }
}
