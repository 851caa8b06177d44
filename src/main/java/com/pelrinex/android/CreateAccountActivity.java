/*
 * Shows the account-creation form and hands the entered email, password and confirmation to
 * CreateAccountPresenter, which calls back through the ICreateAccountView methods. The presenter
 * survives configuration changes: it is handed over detached from the old activity and reattached
 * in the next onCreate. On success the activity closes with AUTHENTICATION_COMPLETED and opens the
 * welcome wizard.
 */
package com.pelrinex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrinex.android.presenters.CreateAccountPresenter;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.views.ICreateAccountView;

import roboguice.inject.InjectView;

public class CreateAccountActivity extends BaseActivity implements ICreateAccountView {

	/**
	 * These fields are filled in by RoboGuice once the layout is set in onCreate, so they can only
	 * be used after setContentView.
	 */
	@InjectView(R.id.email) private EditText mEmailTextField;
	@InjectView(R.id.password) private EditText mPasswordTextField;
	@InjectView(R.id.password_confirmation) private EditText mPasswordConfirmationTextField; 
	@InjectView(R.id.disclaimer) private TextView mDisclaimerTextView;
	
	private CreateAccountPresenter mPresenter;

	@Override
	protected void createActivityMediator() {
		mActivityMediator = new ActivityMediator(this);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.create_account_activity_layout);
		mActivityMediator.setHeaderText(R.string.create_account_header);
		
		// The movement method makes the links in the HTML disclaimer respond to taps; without it
		// they render but do nothing.
		mDisclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
		mDisclaimerTextView.setText(Html.fromHtml(getString(R.string.disclaimer_text)));
		
		// Non-null only after a configuration change, when it returns the presenter handed over in
		// onRetainNonConfigurationInstance; otherwise a fresh presenter is built with this view.
		mPresenter = (CreateAccountPresenter) getLastNonConfigurationInstance();
		if (mPresenter == null) {
			mPresenter = new CreateAccountPresenter(this);
		} else {
			mPresenter.setView(this);
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detached first so the retained presenter holds no reference to this activity, which is
		// about to be destroyed.
		mPresenter.setView(null);
		return mPresenter;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.about).setVisible(true);
		return true;
	}

	public void createAccountClicked(View v) {
		String email = mEmailTextField.getText().toString();
		String password = mPasswordTextField.getText().toString();
		String passwordConfirmation = mPasswordConfirmationTextField.getText().toString(); 
		// The raw field text is passed on with no trimming or checks here.
		mPresenter.createAccount(email, password, passwordConfirmation);
	}
	
	@Override
	public void clearInput() {
		mEmailTextField.setText("");
		mPasswordTextField.setText("");
		mPasswordConfirmationTextField.setText("");
		
	}
	
	@Override
	public void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager)BreezyApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view's window token works here, since the token identifies the whole window.
		imm.hideSoftInputFromWindow(mEmailTextField.getWindowToken(), 0);
		
	}

	@Override
	public void onCreateAccountCompleted() {
		setResult(AuthMethodSelectionActivity.AUTHENTICATION_COMPLETED);
		// finish only schedules the close, so the code below still runs and starts the wizard.
		finish();
		// Create an intent to start the welcome wizard
        Intent mainActivity = new Intent(this, WelcomeWizardActivity.class);
        // Forward the extras this activity was started with
        if (getIntent().getExtras() != null) {
        	mainActivity.putExtras(getIntent().getExtras());
        }
        
        // Go to the welcome wizard
        startActivity(mainActivity);
		// Called right after startActivity so the left-slide animations replace the default
		// transition.
		overridePendingTransition(R.anim.view_transition_in_left, R.anim.view_transition_out_left);
		
	}
	
}
