/*
 * Loads the user's recently printed documents from the API and shows them, keeping the last result
 * for the view to read back. Both load methods show a busy dialog and share one callback field.
 * That callback stores the result, then dismisses the dialog and hands the list or the error to
 * the view if one is still attached.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.views.IRecentDocumentsView;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.models.RecentDocument;
import com.crittercism.app.Crittercism;

public class RecentDocumentsPresenter extends PresenterBase<IRecentDocumentsView> {

	/**
	 * Starts null and is updated on every successful load, even when no view is attached.
	 */
	private RecentDocument[] lastRecentlyPrinted;

	public RecentDocumentsPresenter(IRecentDocumentsView recentDocumentsView) {
		super(recentDocumentsView);
	}

	public void getRecentDocuments() {

		// Fetch recent documents from Breezy API
		getView().getBaseView().showBusyDialog();
		getBreezyClient().getRecentDocuments(recentDocumentsCallback);
	}
	
	/**
	 * The paged variant passes skip and max to the client as given. For example, skip 20 and max
	 * 10 would ask for the third page of ten.
	 */
	public void getRecentDocuments(int skip, int max) {
		getView().getBaseView().showBusyDialog();
		getBreezyClient().getRecentDocuments(recentDocumentsCallback, skip, max);
	}

    public RecentDocument[] getLastRecentlyPrinted() {
        return this.lastRecentlyPrinted;
    }

	/**
	 * One callback instance serves every request, so overlapping loads all write
	 * lastRecentlyPrinted and the last to finish sets it.
	 */
	private OperationCallback<RecentDocument[]> recentDocumentsCallback = new OperationCallback<RecentDocument[]>(OperationCallbackBase.DispatchType.MAIN_THREAD) {

		@Override
		protected void onCompleted(RecentDocument[] result) {
			lastRecentlyPrinted = result;
			IRecentDocumentsView view = getView();
			if(view != null && view.getBaseView() != null) {
				getView().getBaseView().dismissBusyDialog();
				getView().setRecentDocuments(result);
			} else {
				// With no view, the busy dialog is left as it is and only a breadcrumb is logged.
				Crittercism.leaveBreadcrumb("RecentDocumentsPresenter view is null");
			}
		}

		@Override
		protected void onError(Exception error) {
			// On error with no view attached, nothing is shown or logged.
			IRecentDocumentsView view = getView();
			if(view != null && view.getBaseView() != null) {
				view.getBaseView().dismissBusyDialog();
				view.onError(error);
			}
		}
	};

}
