/*
 * Exposes LocationFlowPresenter's next-view choice through the location summary contract, so
 * openNextView picks printer selection, terms or summary from the selected location.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.views.ILocationSummaryView;

public class LocationSummaryPresenter extends LocationFlowPresenter<ILocationSummaryView> implements ILocationSummaryPresenter<ILocationSummaryView> {

    public LocationSummaryPresenter(ILocationSummaryView view) {
        super(view);
    }

    @Override
    public void openNextView() {
        resolveNextView();
    }
}
