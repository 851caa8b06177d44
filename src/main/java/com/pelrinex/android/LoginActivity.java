/*
 * Login screen that passes the typed email and password to a LoginPresenter, which calls back
 * through ILoginView to hide the keyboard or finish on success. The presenter is kept across
 * configuration changes: onRetainNonConfigurationInstance detaches and returns it, and onCreate
 * reattaches it or builds a new one.
 */
package com.pelrinex.android;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelrinex.android.presenters.LoginPresenter;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.views.ILoginView;

import roboguice.inject.InjectView;

public class LoginActivity extends BaseActivity implements ILoginView {

    @InjectView(R.id.email)
    private EditText mEmail;

    @InjectView(R.id.password)
    private EditText mPassword;

    private LoginPresenter mPresenter;

    @Override
    protected void createActivityMediator() {
        mActivityMediator = new ActivityMediator(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_layout);

        // Set the header text
        mActivityMediator.setHeaderText(R.string.login_header);

        // Keep the presenter instance between configuration changes
        mPresenter = (LoginPresenter)getLastNonConfigurationInstance();

        // A null result means a fresh start; a retained presenter must get this view back before
        // any callback reaches it.
        if (mPresenter == null) {
            mPresenter = new LoginPresenter(this);
        } else {
            mPresenter.setView(this);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detach the view so the retained presenter keeps no reference to this activity, which is
        // being destroyed.
        mPresenter.setView(null);
        return mPresenter;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.about).setVisible(true);
        return true;
    }

    public void forgotPasswordClicked(View v) {
        // The raw email text is passed on with no trimming.
        String email = mEmail.getText().toString();
        mPresenter.handleForgotPassword(email);
    }

    public void loginClicked(View v) {
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();

        mPresenter.loginUser(email, password);
    }

    @Override
    public void dismissKeyboard() {
        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) BreezyApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The email field's window token is used; both fields share the window, so the keyboard
        // closes whichever one has focus.
        imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
    }

    @Override
    public void onAuthCompleted() {
        // Callers must test for AUTHENTICATION_COMPLETED to detect a successful login.
        setResult(AuthMethodSelectionActivity.AUTHENTICATION_COMPLETED);
        // finish hands AUTHENTICATION_COMPLETED back as the result code to an activity that
        // started this one for a result.
        finish();
    }
}
