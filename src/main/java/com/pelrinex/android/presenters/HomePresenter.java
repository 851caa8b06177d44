/*
 * Shows a dialog saying no file manager is available and offers to open a recommended one's web
 * page. It remembers whether that dialog is open so restoreState can show it again when the screen
 * is rebuilt. The flag is set when the prompt is shown and cleared by either callback outcome.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.R;
import com.pelrinex.android.views.IHomeView;
import com.pelrinex.api.callbacks.OperationCallback;

public class HomePresenter extends PresenterBase<IHomeView> {

    /**
     * True from showing the prompt until its callback fires; restoreState reads it.
     */
    private boolean isNoFileManagerPromptVisible;

    public HomePresenter(IHomeView view) {
        super(view);
    }

    public void restoreState() {
        if (isNoFileManagerPromptVisible) {
            promptNoFileManager();
        }
    }

    public void promptNoFileManager() {
        final String launchMarketButtonMessage = getView().getBaseView().getStringResource(R.string.launch_market_button_message);
        final String okButtonMessage = getView().getBaseView().getStringResource(R.string.ok_button_title);
        final String title = getView().getBaseView().getStringResource(R.string.info_dialog_title);
        final String message = getView().getBaseView().getStringResource(R.string.print_file_intent_unavailable);

        isNoFileManagerPromptVisible = true;

        getView().getBaseView().promptUser(title, message, okButtonMessage, launchMarketButtonMessage, new OperationCallback<String>() {

            @Override
            protected void onCompleted(String result) {
                isNoFileManagerPromptVisible = false;
                // The callback reports the chosen button's label, so comparing it with the market
                // label tells which button was pressed. The OK label only clears the flag.
                if (result.equals(launchMarketButtonMessage)) {
                    String url = getView().getBaseView().getStringResource(R.string.recommended_file_manager_url);
                    getView().launchUrl(url);
                }
            }

            @Override
            protected void onError(Exception error) {
                isNoFileManagerPromptVisible = false;
            }
        });
    }
}
