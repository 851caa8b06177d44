/*
 * Loads terms of service by id from the cloud client and hands them to the view, with failures
 * sent to the base view's error handler. Moving on to the print summary is delegated to
 * resolveNextView from LocationFlowPresenter.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.views.ITermsOfServiceView;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.models.Terms;

public class TermsOfServicePresenter extends LocationFlowPresenter<ITermsOfServiceView> implements ITermsOfServicePresenter {

    public TermsOfServicePresenter(ITermsOfServiceView view) {
        super(view);
    }

    @Override
    public void requestGetTermsOfService(int tosId) {
        // The callback uses the main-thread dispatch type because both branches call into the
        // view.
        BreezyClient.getInstance().getTermsofService(tosId, new OperationCallback<Terms>(OperationCallbackBase.DispatchType.MAIN_THREAD) {
            @Override
            protected void onError(Exception error) {
                getView().getBaseView().onError(error);
            }

            @Override
            protected void onCompleted(Terms terms) {
                getView().onTermsReceived(terms);
            }
        });
    }
    
    @Override
    public void openPrintSummaryView() {
      resolveNextView();
    }

}
