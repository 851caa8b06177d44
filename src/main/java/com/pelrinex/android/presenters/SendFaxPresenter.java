/*
 * Validates a fax number, checks the user's page credits, and shows one of two dialogs: a send
 * confirmation when the credits cover at least one page, otherwise an offer to buy credits. The
 * arguments of the open dialog are copied into fields so that saveState and restoreState can carry
 * them across a Bundle and show the same dialog again. Confirming passes the number and coversheet
 * choice to the registered listener, and choosing to buy sends the view to the credit purchase
 * screen. Both dialogs clear the copied fields before acting on the user's choice.
 */
package com.pelrinex.android.presenters;

import android.os.Bundle;

import com.pelrinex.android.R;
import com.pelrinex.android.util.OnPrepareToSendFaxCompletedListener;
import com.pelrinex.android.views.IBaseView;
import com.pelrinex.android.views.ISendFaxView;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.models.UserModel;

public class SendFaxPresenter extends PresenterBase<ISendFaxView> {
    
    /**
     * Bundle keys for the copied prompt fields; each field below is saved and restored under the
     * key with the matching name.
     */
    private static final String USER_INFO_STATE_KEY = "promptUserInfo";
    private static final String PROMPT_FAX_CONFIRMATION_VISIBLE_STATE_KEY = "isPromptFaxConfirmationVisible";
    private static final String PROMPT_FAX_CONFIRMATION_FAX_NUMBER_STATE_KEY = "promptFaxNumber";
    private static final String PROMPT_FAX_CONFIRMATION_INCLUDE_COVERSHEET_STATE_KEY = "promptIncludeCoversheet";
    private static final String PROMPT_BUY_CREDITS_VISIBLE_STATE_KEY = "isPromptBuyCreditsVisible";
    
    /**
     * Receives the confirmed number and coversheet flag; while it is null, a confirmed fax leads
     * to no further call.
     */
    private OnPrepareToSendFaxCompletedListener listener;
    /**
     * These prompt fields hold the arguments of the open dialog, so they are non-null or true only
     * between showing a dialog and its callback.
     */
    private UserModel promptUserInfo;
    private boolean isPromptFaxConfirmationVisible;
    private String promptFaxNumber;
    private boolean promptIncludeCoversheet;
    private boolean isPromptBuyCreditsVisible;

    public SendFaxPresenter(ISendFaxView view) {
        super(view);
    }
    
    public void setOnPrepareToSendFaxCompletedListener(OnPrepareToSendFaxCompletedListener listener) {
        this.listener = listener;
    }

    public void saveState(Bundle outState) {
        // UserModel is written with putParcelable, so it must stay Parcelable for this to compile.
        outState.putParcelable(USER_INFO_STATE_KEY, promptUserInfo);
        outState.putBoolean(PROMPT_FAX_CONFIRMATION_VISIBLE_STATE_KEY,  isPromptFaxConfirmationVisible);
        outState.putString(PROMPT_FAX_CONFIRMATION_FAX_NUMBER_STATE_KEY, promptFaxNumber);
        outState.putBoolean(PROMPT_FAX_CONFIRMATION_INCLUDE_COVERSHEET_STATE_KEY, promptIncludeCoversheet);
        outState.putBoolean(PROMPT_BUY_CREDITS_VISIBLE_STATE_KEY, isPromptBuyCreditsVisible);
    }

    public void restoreState(Bundle savedInstanceState) {
        promptUserInfo = savedInstanceState.getParcelable(USER_INFO_STATE_KEY);
        isPromptFaxConfirmationVisible = savedInstanceState.getBoolean(PROMPT_FAX_CONFIRMATION_VISIBLE_STATE_KEY);
        promptFaxNumber = savedInstanceState.getString(PROMPT_FAX_CONFIRMATION_FAX_NUMBER_STATE_KEY);
        promptIncludeCoversheet = savedInstanceState.getBoolean(PROMPT_FAX_CONFIRMATION_INCLUDE_COVERSHEET_STATE_KEY);
        isPromptBuyCreditsVisible = savedInstanceState.getBoolean(PROMPT_BUY_CREDITS_VISIBLE_STATE_KEY);
        // promptUserInfo is restored before these calls because both prompts read its payment
        // plan, and each call sets its own fields again, so the state matches what was saved.
        if (isPromptFaxConfirmationVisible) {
            promptFaxConfirmation(promptUserInfo, promptFaxNumber, promptIncludeCoversheet);
        }
        if (isPromptBuyCreditsVisible) {
            promptBuyCredits(promptUserInfo);
        }
    }
    
    public void prepareToSendFax(final String faxNumber, final boolean includeCoversheet) {
        if (isValidPhoneNumber(faxNumber)) {
            UserModel userInfo = getView().getUserInfo();
            // Credits are compared against the cost of a single page, e.g. 3 credits on a plan
            // charging 2 per page shows the confirmation, while 1 credit shows the buy prompt.
            if (userInfo.getPageCredits() >= userInfo.getPaymentPlan().getFaxCreditsPerPage()) {
                promptFaxConfirmation(userInfo, faxNumber, includeCoversheet);
            } else {
                promptBuyCredits(userInfo);
            }
        } else {
            getView().getBaseView().notifyUser(R.string.error_dialog_title, R.string.fax_number_invalid_message);
        }
    }

    private void promptFaxConfirmation(UserModel userInfo, final String faxNumber, final boolean includeCoversheet) {
        final IBaseView baseView = getView().getBaseView();
        final String okButtonTitle = baseView.getStringResource(R.string.ok_button_title);
        String cancelButtonTitle = baseView.getStringResource(R.string.cancel_button_title);
        String title = baseView.getStringResource(R.string.confirm_dialog_title);
        String message = baseView.getStringResource(R.string.confirm_fax_dialog_message);
        // The message resource is a format string whose only argument is the per-page credit cost.
        message = String.format(message, userInfo.getPaymentPlan().getFaxCreditsPerPage());
        // These are set before the dialog appears, so a saveState while it is open captures them.
        promptUserInfo = userInfo;
        promptFaxNumber = faxNumber;
        promptIncludeCoversheet = includeCoversheet;
        isPromptFaxConfirmationVisible = true;
        baseView.promptUser(title, message, okButtonTitle, cancelButtonTitle, new OperationCallback<String>() {
            @Override
            protected void onCompleted(String result) {
                // The fields are cleared first, so a later saveState does not show an answered
                // dialog again.
                resetPromptState();
                // Only a result that is the same string instance as the OK title passed to
                // promptUser calls the listener; any other result just closes the prompt.
                if ((result == okButtonTitle) && (listener != null)) {
                    listener.onPrepareToSendFaxCompleted(faxNumber, includeCoversheet);
                }
            }

            @Override
            protected void onError(Exception error) {
                resetPromptState();
                getView().getBaseView().onError(error);
            }
        });
    }
    
    private void promptBuyCredits(UserModel userInfo) {
        final IBaseView baseView = getView().getBaseView();
        final String buyCreditsButtonTitle = baseView.getStringResource(R.string.buy_credits_button_title);
        String cancelButtonTitle = baseView.getStringResource(R.string.cancel_button_title);
        String title = baseView.getStringResource(R.string.insufficient_credits_dialog_title);
        String message = baseView.getStringResource(R.string.insufficient_credits_dialog_message);
        // This message takes two format arguments: the per-page cost, then the user's current page
        // credits.
        message = String.format(message, userInfo.getPaymentPlan().getFaxCreditsPerPage(), userInfo.getPageCredits());        
        // The fax number and coversheet flag are not copied here, because this dialog needs only
        // the user info to be rebuilt.
        promptUserInfo = userInfo;        
        isPromptBuyCreditsVisible = true;
        baseView.promptUser(title, message, buyCreditsButtonTitle, cancelButtonTitle, new OperationCallback<String>() {
            @Override
            protected void onCompleted(String result) {
                resetPromptState();
                if (result == buyCreditsButtonTitle) {
                    getView().navigateToBuyCredits();
                }
            }

            @Override
            protected void onError(Exception error) {
                resetPromptState();
                getView().getBaseView().onError(error);
            }
        });
    }
    
    /**
     * Called from every dialog callback, success or error, so neither prompt is shown again after
     * a restore once it has been answered.
     */
    private void resetPromptState() {
        promptUserInfo = null;
        promptFaxNumber = null;
        promptIncludeCoversheet = false;
        isPromptFaxConfirmationVisible = false;
        isPromptBuyCreditsVisible = false;
    }
    
    /**
     * Counts digits anywhere in the string and ignores all other characters, so "(555) 123-4567"
     * has 10 digits and passes, while "555-1234" has 7 and fails. A null number throws
     * NullPointerException at toCharArray.
     */
    private boolean isValidPhoneNumber(String phoneNumber) {
        int digitCount = 0;
        for (char character : phoneNumber.toCharArray()) {
            if ((character >= '0') && (character <= '9')) {
                digitCount++;
            }
        }
        return (digitCount >= 10);
    }
}
