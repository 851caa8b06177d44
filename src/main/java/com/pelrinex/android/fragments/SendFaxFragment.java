/*
 * Collects a fax number and a cover sheet choice and passes them to a SendFaxPresenter, which
 * receives this fragment as its ISendFaxView and calls back for user data and navigation. The
 * presenter's state is written to and read from the saved-instance bundle alongside the
 * mediator's. Resume and pause mark the mediator active and inactive. A
 * TransitionToActivityListener set from outside carries out the move to buying credits.
 */
package com.pelrinex.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelrinex.android.PurchaseCreditsActivity;
import com.pelrinex.android.R;
import com.pelrinex.android.presenters.SendFaxPresenter;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.OnPrepareToSendFaxCompletedListener;
import com.pelrinex.android.util.TransitionToActivityListener;
import com.pelrinex.android.views.IBaseView;
import com.pelrinex.android.views.ISendFaxView;
import com.pelrinex.api.models.PrintContext;
import com.pelrinex.api.models.UserModel;

public class SendFaxFragment extends BaseFragment implements ISendFaxView {

    private SendFaxPresenter presenter;
    
    private EditText faxNumberTextField;
    private CheckBox coversheetCheckBox;
    
    private TransitionToActivityListener navigationListener;
    
    public SendFaxFragment() {
        super(R.layout.send_fax_fragment_layout);
        
        // Built once per fragment instance, before any view exists, with this fragment as the view
        // it reports to.
        presenter = new SendFaxPresenter(this);
    }
    
    public void setTransitionToActivityListener(TransitionToActivityListener listener) {
        
        navigationListener = listener;
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
    	faxNumberTextField = (EditText)view.findViewById(R.id.faxNumberTextField);
        coversheetCheckBox = (CheckBox)view.findViewById(R.id.coversheetCheckBox);
        
        // A null bundle means a fresh start, so there is nothing to restore.
        if (savedInstanceState != null) {
        
            presenter.restoreState(savedInstanceState);
        }
    }
    
    @Override
    public void onPause() {

        super.onPause();

        mActivityMediator.setIsActive(false);
    }

    @Override
    public void onResume() {

        super.onResume();

        mActivityMediator.setIsActive(true);
    }

    @Override
    protected void createActivityMediator() {

        mActivityMediator = new ActivityMediator(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {

        // The base call saves the mediator's state first, then the presenter adds its own to the
        // same bundle.
        super.onSaveInstanceState(instanceState);
        
        presenter.saveState(instanceState);
    }

    public void setOnPrepareToSendFaxCompletedListener(OnPrepareToSendFaxCompletedListener listener) {
        
        presenter.setOnPrepareToSendFaxCompletedListener(listener);
    }
    
    /**
     * Reads the current field values at click time; an empty number is passed on as an empty
     * string, leaving its handling to the presenter.
     */
    public void sendFaxClicked() {
        
        String faxNumber = faxNumberTextField.getText().toString();
        boolean includeCoversheet = coversheetCheckBox.isChecked();
        
        presenter.prepareToSendFax(faxNumber, includeCoversheet);        
    }

    @Override
	public UserModel getUserInfo() {
        
        Intent intent = getActivity().getIntent();
        PrintContext printContext = (PrintContext)intent.getParcelableExtra(PrintContext.EXTRAS_KEY_PARCEL);
        return printContext.getUserInfo();
    }

    @Override
	public void navigateToBuyCredits() {
        
        if (navigationListener != null) {
            navigationListener.transitionToActivity(PurchaseCreditsActivity.class);
        }         
    }

    @Override
    public IBaseView getBaseView() {

        return mActivityMediator;
    }
}
