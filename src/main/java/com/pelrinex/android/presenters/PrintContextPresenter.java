/*
 * Base for presenters whose view holds a print context. Any activity opened through
 * openActivity(Intent) gets that context added as an extra under PrintContext.EXTRAS_KEY_PARCEL
 * before the parent class launches it.
 */
package com.pelrinex.android.presenters;

import android.content.Intent;

import com.pelrinex.android.views.IPrintContextView;
import com.pelrinex.api.models.PrintContext;

public class PrintContextPresenter<T extends IPrintContextView> extends PresenterBase<T> {

    public PrintContextPresenter(T view) {
        super(view);
    }

    @Override
    protected void openActivity(Intent intent) {
        intent.putExtra(PrintContext.EXTRAS_KEY_PARCEL, getView().getPrintContext());
        super.openActivity(intent);
    }
}
