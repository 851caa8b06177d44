/*
 * Chooses the screen that follows once a location is selected in the print context. The chosen
 * screen is opened through PrintContextPresenter, which attaches the context to the launch.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.PrinterSummaryActivity;
import com.pelrinex.android.SelectPrinterActivity;
import com.pelrinex.android.TermsOfServiceActivity;
import com.pelrinex.android.views.IPrintContextView;
import com.pelrinex.android.views.IPrintOptionsView;
import com.pelrinex.api.models.Location;
import com.pelrinex.api.models.PrintContext;

public class LocationFlowPresenter<T extends IPrintContextView> extends PrintContextPresenter<T> {

    public LocationFlowPresenter(T view) {
        super(view);
    }

    protected void resolveNextView() {
        PrintContext ctx = getView().getPrintContext();
        Location location = ctx.getSelectedLocation();

        // Printer selection comes first when the location allows it, unless this view is already
        // an options view; in that case the check falls through to terms and then to the summary.
        if (location.isPrinterSelectionAllowed() && !(getView() instanceof IPrintOptionsView)) {
            openActivity(SelectPrinterActivity.class);
        } else if (location.getTerms_of_service_id() > 0 && ctx.getAcceptedTosId() != location.getTerms_of_service_id()) {
            openActivity(TermsOfServiceActivity.class);
        } else {
            // This path requires the location to have at least one partner endpoint, and it
            // selects the first.
            ctx.setSelectedEndpoint(location.getPartnerEndpoints()[0]);
            openActivity(PrinterSummaryActivity.class);
        }
    }
}
