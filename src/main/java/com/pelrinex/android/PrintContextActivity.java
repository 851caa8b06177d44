/*
 * Base for screens that receive a PrintContext parcel in their launch intent; getPrintContext
 * reads it from the intent on each call, and after creation the document name becomes the header.
 */
package com.pelrinex.android;

import android.content.Intent;
import android.os.Bundle;

import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.android.views.IPrintContextView;
import com.pelrinex.api.models.PrintContext;

public class PrintContextActivity extends BaseActivity implements IPrintContextView {
	
	@Override
	public PrintContext getPrintContext() {
		Intent intent = getIntent();
		return (PrintContext) intent.getParcelableExtra(PrintContext.EXTRAS_KEY_PARCEL);
	}

	@Override
	protected void createActivityMediator() {
		mActivityMediator = new ActivityMediator(this);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		PrintContext printer = getPrintContext();
		// The header changes only when a context exists and its document name is not empty.
		if(printer != null && !Utilities.isNullOrEmpty(printer.getDocumentName()))
			mActivityMediator.setHeaderText(printer.getDocumentName());
	}	
}
