/*
 * Supplies the fax upload settings to the shared summary upload flow; if fetching them throws, the
 * error goes to the view and null is returned, which makes SummaryPresenter skip the upload.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.views.ISummaryView;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.models.UploadSettings;

public class SendFaxSummaryPresenter extends SummaryPresenter {

	public SendFaxSummaryPresenter(ISummaryView view) {
		super(view);
	}
	
	@Override
	protected UploadSettings getPublicKey() {
		UploadSettings uploadingSettings = null;

		try {
			uploadingSettings = BreezyClient.getInstance().getFaxPublicKey();
		} catch (Exception e) {
			getView().getBaseView().onError(e);
		}

		return uploadingSettings;
	}

}
