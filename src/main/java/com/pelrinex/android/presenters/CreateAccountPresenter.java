/*
 * Validates sign-up input, then creates the user through the client. If an invitation code is
 * configured as a string resource, it joins that network before finishing. The busy dialog opened
 * before the create call is closed on every path: directly on a create error, and otherwise in
 * createAccountCompleted, which both join outcomes also reach. A validation failure stops before
 * any network call and shows one message for the first rule broken.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.R;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.android.views.ICreateAccountView;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.callbacks.VoidOperationCallback;

import org.apache.commons.validator.routines.EmailValidator;

public class CreateAccountPresenter extends PresenterBase<ICreateAccountView> {

    /**
     * Passwords shorter than this are rejected, so a six-character password passes and a
     * five-character one fails.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    public CreateAccountPresenter(ICreateAccountView createAccountView) {
        super(createAccountView);
    }

    public void createAccount(String email, String password, String passwordConfirmation) {
        if (validateCredentials(email, password, passwordConfirmation)) {
            getView().getBaseView().showBusyDialog(R.string.create_account_busy_dialog_message);
            getBreezyClient().createUser(email, password, new VoidOperationCallback(OperationCallbackBase.DispatchType.MAIN_THREAD) {

                @Override
                public void onCompleted() {
                    // An empty or missing invitation resource skips the join step entirely.
                    String networkInvitationCode = getView().getBaseView().getStringResource(R.string.network_invitation_code);
                    if (Utilities.isNullOrEmpty(networkInvitationCode)) {
                        createAccountCompleted();
                    } else {
                        joinNetwork(networkInvitationCode);
                    }
                }

                @Override
                public void onError(Exception error) {
                    getView().getBaseView().dismissBusyDialog();
                    getView().getBaseView().onError(error);
                }
            });
        }
    }

    private void joinNetwork(String networkInvitationCode) {
        getBreezyClient().joinNetwork(networkInvitationCode, new VoidOperationCallback(OperationCallbackBase.DispatchType.MAIN_THREAD) {

            @Override
            public void onCompleted() {
                createAccountCompleted();
            }

            // A failed join still completes account creation, because the account already exists;
            // the join error is not reported.
            @Override
            public void onError(Exception error) {
                createAccountCompleted();
            }
        });
    }

    /**
     * Dismisses the keyboard and notifies the view before closing the busy dialog opened in
     * createAccount.
     */
    private void createAccountCompleted() {
        getView().dismissKeyboard();
        getView().onCreateAccountCompleted();
        getView().getBaseView().dismissBusyDialog();
    }

    private boolean validateCredentials(String email, String password, String passwordConfirmation) {
        boolean result = true;
        // Checks run in order and stop at the first failure, so an empty confirmation with a
        // malformed email reports only the missing information. The null-or-empty check comes
        // first so the later length and equals calls never receive null.
        if (Utilities.isNullOrEmpty(email) || Utilities.isNullOrEmpty(password) || Utilities.isNullOrEmpty(passwordConfirmation)) {
            getView().getBaseView().notifyUser(R.string.error_dialog_title, R.string.create_user_information_missing_message);
            result = false;
        } else if (!EmailValidator.getInstance().isValid(email)) {
            getView().getBaseView().notifyUser(R.string.error_dialog_title, R.string.email_invalid_message);
            result = false;
        } else if (password.length() < MIN_PASSWORD_LENGTH) {
            getView().getBaseView().notifyUser(R.string.error_dialog_title, R.string.password_too_short);
            result = false;
        } else if (!password.equals(passwordConfirmation)) {
            getView().getBaseView().notifyUser(R.string.error_dialog_title, R.string.passwords_do_not_match_message);
            result = false;
        }
        return result;
    }
}
