/*
 * Searches for printer locations near the given coordinates and radius, hands the results to the
 * view, and keeps the latest result for later lookup. The next screen is chosen by
 * LocationFlowPresenter. openLocationSummaryView goes through PrintContextPresenter's
 * openActivity, so the print context travels with it.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.LocationSummaryActivity;
import com.pelrinex.android.R;
import com.pelrinex.android.views.INearbyPrintersView;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.models.Location;

public class NearbyPrintersPresenter extends LocationFlowPresenter<INearbyPrintersView> {

    /**
     * Null until the first search succeeds. A failed search leaves the previous result in place.
     */
    private Location[] lastLocations;

    /**
     * One callback instance is reused for every search, and it closes the busy dialog on success
     * and on error.
     */
    private OperationCallback<Location[]> nearbyPrintersCallback = new OperationCallback<Location[]>(OperationCallbackBase.DispatchType.MAIN_THREAD) {

        @Override
        protected void onCompleted(Location[] result) {
            lastLocations = result;
            getView().dismissBusyDialog();
            getView().setNearbyPrinters(result);
        }

        @Override
        protected void onError(Exception error) {
            getView().dismissBusyDialog();
            getView().onError(error);
        }
    };

    public NearbyPrintersPresenter(INearbyPrintersView nearbyPrintersView) {
        super(nearbyPrintersView);
    }

    public Location[] getLastLocations() {
        return lastLocations;
    }

    public void getNearbyPrinters(String latitude, String longitude, String radius) {
        getView().getBaseView().showBusyDialog(R.string.loading_nearby_printers_dialog_message);
        getBreezyClient().searchLocations(latitude, longitude, radius, nearbyPrintersCallback);
    }

    public void openLocationSummaryView() {
        openActivity(LocationSummaryActivity.class);
    }
}
