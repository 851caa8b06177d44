/*
 * Handles sign-in and password reset for the login screen. loginUser validates input and
 * authenticates through the client. When an invitation code string resource is set, it joins that
 * network before reporting success. handleForgotPassword sends a reset request for a valid email.
 * A busy dialog is shown before each client call and dismissed on every outcome. Failures reach
 * the view as errors, with login failures mapped to a credentials message or a generic one.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.R;
import com.pelrinex.android.util.DisplayableException;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.android.views.ILoginView;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.callbacks.VoidOperationCallback;
import com.pelrinex.api.models.BreezyApiException;
import com.pelrinex.api.models.ErrorCodes;

import org.apache.commons.validator.routines.EmailValidator;

public class LoginPresenter extends PresenterBase<ILoginView> {

    public LoginPresenter(ILoginView loginView) {
        super(loginView);
    }

    public void handleForgotPassword(String email) {
        // Only the email format is checked here. An invalid address shows the invalid-email
        // message without contacting the server.
        if (EmailValidator.getInstance().isValid(email)) {
            getView().getBaseView().showBusyDialog(R.string.forgot_password_busy_dialog_message);
            getBreezyClient().forgotPassword(email, new VoidOperationCallback(OperationCallbackBase.DispatchType.MAIN_THREAD) {

                @Override
                public void onCompleted() {
                    getView().getBaseView().dismissBusyDialog();
                    getView().getBaseView().notifyUser(R.string.forgot_password_dialog_title, R.string.forgot_password_successful_message);
                }

                @Override
                public void onError(final Exception error) {
                    getView().getBaseView().dismissBusyDialog();
                    // API errors are shown as they are, and any other error is wrapped in the
                    // generic unexpected-error message.
                    if (error instanceof BreezyApiException) {
                        getView().getBaseView().onError(error);
                    } else {
                        getView().getBaseView().onError(new DisplayableException(R.string.unexpected_error_message, error));
                    }
                }
            });
        } else {
            getView().getBaseView().notifyUser(R.string.error_dialog_title, R.string.email_invalid_message);
        }
    }

	public void loginUser(String email, String password) {
    	// Invalid input shows a message and returns without opening a busy dialog or making a
    	// request.
    	if (validateCredentials(email, password)) {
            getView().getBaseView().showBusyDialog(R.string.login_busy_dialog_message);
			getBreezyClient().authenticateUser(email, password, new VoidOperationCallback(OperationCallbackBase.DispatchType.MAIN_THREAD) {

                @Override
                public void onCompleted() {
                    // This is the same invitation step as account creation: an empty or missing
                    // code finishes login at once, otherwise the network join runs first.
                    String networkInvitationCode = getView().getBaseView().getStringResource(R.string.network_invitation_code);
                    if (Utilities.isNullOrEmpty(networkInvitationCode)) {
                        loginCompleted();
                    } else {
                        joinNetwork(networkInvitationCode);
                    }
                }

                @Override
                public void onError(Exception error) {
                    // The busy dialog is closed here because loginCompleted, which normally closes
                    // it, is not reached on failure.
                    getView().getBaseView().dismissBusyDialog();
                    loginFailed(error);
                }
            });
    	}
	}

    private void joinNetwork(String networkInvitationCode) {
        getBreezyClient().joinNetwork(networkInvitationCode, new VoidOperationCallback(OperationCallbackBase.DispatchType.MAIN_THREAD) {

            @Override
            public void onCompleted() {
                loginCompleted();
            }

            @Override
            public void onError(Exception error) {
                // A failed join does not fail the login, because the user is already
                // authenticated; the join error is dropped.
                loginCompleted();
            }
        });
    }

    /**
     * Shared end point of an authentication success and both join outcomes. It closes the busy
     * dialog before handing control to the view.
     */
    private void loginCompleted() {
        getView().getBaseView().dismissBusyDialog();
        getView().dismissKeyboard();
        getView().onAuthCompleted();
    }

    /**
     * Picks the message shown for a failed login. Any API code other than AUTHENTICATION or
     * AUTHORIZATION, and any non-API error, falls back to the generic message.
     */
    private void loginFailed(Exception error) {
        if (error instanceof BreezyApiException) {
            BreezyApiException apiError = (BreezyApiException) error;
            // authentication and authorization errors mean the credentials were rejected
            if (apiError.getErrorCode() == ErrorCodes.AUTHENTICATION || apiError.getErrorCode() == ErrorCodes.AUTHORIZATION) {
                getView().getBaseView().onError(new DisplayableException(R.string.login_failed_message, apiError));
            } else {
                getView().getBaseView().onError(new DisplayableException(R.string.unexpected_error_message, apiError));
            }
        } else {
            getView().getBaseView().onError(new DisplayableException(R.string.unexpected_error_message, error));
        }
    }

    /**
     * Shows one message for the first problem found, checking a missing email or password before a
     * bad email format, and then returns false. Unlike account creation, login does not check
     * password length or a confirmation.
     */
    private boolean validateCredentials(String email, String password) {
        boolean result = true;
        if (Utilities.isNullOrEmpty(email) || Utilities.isNullOrEmpty(password)) {
            getView().getBaseView().notifyUser(R.string.error_dialog_title, R.string.login_missing_message);
            result = false;
        } else if (!EmailValidator.getInstance().isValid(email)) {
            getView().getBaseView().notifyUser(R.string.error_dialog_title, R.string.email_invalid_message);
            result = false;
        }
        return result;
    }
}
