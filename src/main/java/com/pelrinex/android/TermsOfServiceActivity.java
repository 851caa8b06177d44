/*
 * Shows the terms of service for the selected location and lets the user accept them, either
 * normally or with a request not to show them again. The presenter is retained across
 * configuration changes and asks for the terms only on a fresh create. The received Terms are
 * saved in the instance state and replayed through onTermsReceived on restore. getPrintContext is
 * overridden so that, once terms are loaded, each caller gets a print context stamped with the
 * accepted terms id and the show-again flag.
 */
package com.pelrinex.android;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.pelrinex.android.presenters.ITermsOfServicePresenter;
import com.pelrinex.android.presenters.TermsOfServicePresenter;
import com.pelrinex.android.views.ITermsOfServiceView;
import com.pelrinex.api.models.PrintContext;
import com.pelrinex.api.models.Terms;

import roboguice.inject.InjectView;

public class TermsOfServiceActivity extends PrintContextActivity implements ITermsOfServiceView {
    protected static final String KEY_STATE_TERMS = "com.pelrinex.android.TermsOfServiceActivity.KEY_STATE_TERMS";

    @InjectView(R.id.txtTerms) private TextView mTermsText;

    protected ITermsOfServicePresenter mPresenter;
    protected Terms mTerms;
    /**
     * Starts true; only btnAcceptNoShow_Click clears it, and it is not saved in the instance
     * state.
     */
    protected boolean mShowAgain = true;
    
    @Override
    public void onTermsReceived(Terms terms) {
        mTerms = terms;
        
        // Closes the busy dialog opened in onCreate, and also runs when saved terms are replayed
        // on restore.
        mActivityMediator.dismissBusyDialog();
        
        mTermsText.setText(terms.getTerms());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.terms_activity_layout);
        
        
        mPresenter = (ITermsOfServicePresenter) getLastNonConfigurationInstance();
        if (mPresenter == null) {
            mPresenter = new TermsOfServicePresenter(this);
            
        } else {
            mPresenter.setView(this);
        }
        
        // Only a fresh start requests terms; after recreation they come back from the saved bundle
        // instead. The request needs a print context that has a selected location.
        if(savedInstanceState == null) {
            mActivityMediator.showBusyDialog();
            if (getPrintContext() != null)
                mPresenter.requestGetTermsOfService(getPrintContext().getSelectedLocation().getTerms_of_service_id());
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Clear out anything that shouldn't be retained across
        // configuration changes.
        mPresenter.setView(null);
        
        return mPresenter;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        
        // Null until terms arrive, which is why restore checks the parcel before replaying it.
        state.putParcelable(KEY_STATE_TERMS, mTerms);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        Parcelable parcel = savedInstanceState.getParcelable(KEY_STATE_TERMS);
        if (parcel != null) {
            onTermsReceived((Terms) parcel);
        }
    }
    
    @Override
    public PrintContext getPrintContext() {
        PrintContext ctx = super.getPrintContext();
        
        // The print context is stamped on every call, so the latest mShowAgain wins; before terms
        // arrive it is returned unchanged.
        if (mTerms != null && ctx != null) {
            ctx.setAcceptedTosId(mTerms.getTosId());
            ctx.setShowTermsAgain(mShowAgain);
        }
        
        return ctx;
    }
    
    public void btnAcceptNoShow_Click(View v) {
        // Cleared before the presenter opens the summary, so the print context it reads already
        // has show-again set to false.
        mShowAgain = false;
        mPresenter.openPrintSummaryView();
    }
    
    public void btnAccept_Click(View v) {
        mPresenter.openPrintSummaryView();
    }
}
