/*
 * Base for print screens that receive a PrintContext parcel in their intent extras. After creation
 * it shows the document name as the header text, and its helpers return that context and its
 * document path as a Uri.
 */
package com.pelrinex.android;

import android.net.Uri;
import android.os.Bundle;

import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.views.IBaseView;
import com.pelrinex.android.views.IBaseViewMediator;
import com.pelrinex.api.models.PrintContext;

public class BasePrintActivity extends BaseFragmentActivity implements
		IBaseViewMediator {

	@Override
	protected void createActivityMediator() {
		mActivityMediator = new ActivityMediator(this);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			PrintContext ctx = (PrintContext) extras
					.getParcelable(PrintContext.EXTRAS_KEY_PARCEL);
			// If extras are present but hold no PrintContext, the header is set to an empty
			// string.
			String header = "";
			if (ctx != null) {
				header = ctx.getDocumentName();

			}
			mActivityMediator.setHeaderText(header);

		}
	}
	

	protected Uri getSelectedFileUri() {
		String selectedFilePath = getPrintContext().getDocumentPath();
		return Uri.parse(selectedFilePath);
	}

	/**
	 * Expects the intent to carry extras; unlike onPostCreate, it makes no null check.
	 */
	protected PrintContext getPrintContext() {
		return (PrintContext) getIntent().getExtras().getParcelable(
				PrintContext.EXTRAS_KEY_PARCEL);
	}

	@Override
	public IBaseView getBaseView() {
		return mActivityMediator;
	}
	
	
}
