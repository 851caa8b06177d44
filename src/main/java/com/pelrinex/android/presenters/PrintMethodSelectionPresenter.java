/*
 * Drives the screen where the user picks how to print. It loads the signed-in user's settings,
 * disables the print methods those settings forbid, and routes each selection either to navigation
 * or to an unauthorized notice. loadUserInfo stores the fetched user in mUser, which every select
 * method checks, so a selection made before the fetch succeeds is refused. Previewing a cached
 * document or the test page first offers to copy it to external storage and then previews the
 * copy; any other document is previewed directly. Two flags record which prompt is open, so
 * restoreState can show it again after the view is rebuilt.
 */
package com.pelrinex.android.presenters;

import android.net.Uri;
import android.os.Environment;

import com.pelrinex.android.R;
import com.pelrinex.android.util.Logger;
import com.pelrinex.android.util.WebErrorException;
import com.pelrinex.android.views.IBaseView;
import com.pelrinex.android.views.IPrintMethodSelectionView;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.models.BreezyApiException;
import com.pelrinex.api.models.PrintMethodSelectionSettings;
import com.pelrinex.api.models.UserModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents a Presenter and
 * is responsible for managing the interaction between the print method selection View
 * and Model(s).
 *
 */
public class PrintMethodSelectionPresenter extends PresenterBase<IPrintMethodSelectionView> {

    /**
     * True while the unexpected-error prompt is showing. It is set before promptUser and cleared
     * in both callbacks, so restoreState can reopen the prompt.
     */
    private boolean mIsPromptErrorVisible;
    /**
     * True while the copy-to-storage prompt is showing, with the same set and clear pattern as the
     * error flag.
     */
    private boolean mIsPromptSaveFileVisible;

    /**
     * User information
     */
    private UserModel mUser;

    public PrintMethodSelectionPresenter(IPrintMethodSelectionView view) {
        super(view);
    }

    /**
     * Reopens whichever prompt was open when the view was torn down. The error prompt comes back
     * with a null exception, so it always shows the generic title and message.
     */
    public void restoreState() {
        if (mIsPromptErrorVisible)
            promptUnexpectedError(null);
        if (mIsPromptSaveFileVisible)
            promptSaveFile();
    }

    /**
     * A cached file or the document named breezy_test_page.pdf goes through the copy prompt. Any
     * other document, or a null print context, opens the preview directly.
     */
    public void previewDocument() {
        if(getView().getPrintContext() != null && (
                getView().getPrintContext().getIsCacheFile() || // cached document
                getView().getPrintContext().getDocumentName().equals("breezy_test_page.pdf"))) { // test page
            promptSaveFile();
        } else {
            getView().launchPreview();
        }
    }

    /**
     * Asks whether to copy the document to external storage. On yes, it copies the file into a
     * breezy_preview folder there and previews the copy.
     */
    private void promptSaveFile() {
        getView().getBaseView().getStringResource(R.string.preview_save_to_sd_card_message);
        mIsPromptSaveFileVisible = true;
        getView().getBaseView().promptUser(
                R.string.preview, R.string.preview_save_to_sd_card_message,
                android.R.string.yes, android.R.string.no, new OperationCallback<String>() {
            @Override
            protected void onCompleted(String result) {
                mIsPromptSaveFileVisible = false;
                // Only an answer whose text equals the platform yes string acts, and any other
                // answer just closes the prompt. The check compares displayed text, so it relies
                // on getStringResource returning the same string the prompt button used.
                if (result.equals(getView().getBaseView().getStringResource(android.R.string.yes))) {
                    try {

                        // mkdir's result is ignored. If the folder cannot be made, the copy throws
                        // and the catch below shows the failure notice.
                        File sdDir = new File(Environment.getExternalStorageDirectory() + "/breezy_preview");
                        if(!sdDir.exists())
                            sdDir.mkdir();
                        String currentPath = getView().getPrintContext().getDocumentPath();

                        File source = new File(currentPath);
                        // The copy keeps the source file name, so previewing the same document
                        // again overwrites the earlier copy.
                        File destination = new File(sdDir, source.getName());
                        copyFile(source, destination);

                        Uri file = Uri.fromFile(destination);
                        // The preview gets the copy's file Uri, not the original path.
                        getView().launchPreview(file);

                    } catch (Exception e) {
                        // A failure in making the folder, copying or launching the preview ends
                        // here in one notice. The prompt flag has already been cleared by this
                        // point.
                        getView().getBaseView().notifyUser(R.string.info_dialog_title, R.string.preview_cached_document_failed_message);
                    }
                }
            }
            @Override
            protected void onError(Exception error) {
                mIsPromptSaveFileVisible = false;
            }
        });
    }

    /**
     * Streams src into dst in chunks of up to buf.length bytes, and FileOutputStream creates or
     * truncates dst. Both streams are closed in finally even when the copy throws, input first.
     */
    private void copyFile(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1028];
            int len;
            // read returns -1 at end of file. Each pass writes exactly the len bytes just read,
            // which can be fewer than the buffer holds.
            while ((len = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * mUser stays null until loadUserInfo succeeds, so a tap before then, or after a failed load,
     * gets the unauthorized notice instead of navigation. The three select methods below follow
     * the same check-then-navigate pattern.
     */
    public void selectMyPrinters() {
        if (mUser != null && mUser.getPrintMethodSelectionSettings().getAllowMyPrinters()) {
            getView().navigateToMyPrinters(mUser);
        } else {
            getView().getBaseView().notifyUser(R.string.info_dialog_title, R.string.unauthorized_print_method_message);
        }
    }

    public void selectMyCompanyPrinters() {
        if (mUser != null && mUser.getPrintMethodSelectionSettings().getAllowMyCompanyPrinters()) {
            getView().navigateToMyCompanyPrinters(mUser);
        } else {
            getView().getBaseView().notifyUser(R.string.info_dialog_title, R.string.unauthorized_print_method_message);
        }
    }

    public void selectNearbyPrinters() {
        if (mUser != null && mUser.getPrintMethodSelectionSettings().getAllowNearbyPrinters()) {
            getView().navigateToNearbyPrinters(mUser);
        } else {
            getView().getBaseView().notifyUser(R.string.info_dialog_title, R.string.unauthorized_print_method_message);
        }
    }

    public void selectFax() {
        if (mUser != null && mUser.getPrintMethodSelectionSettings().getAllowFax()) {
            getView().navigateToFax(mUser);
        } else {
            getView().getBaseView().notifyUser(R.string.info_dialog_title, R.string.unauthorized_print_method_message);
        }
    }

    /**
     * When the client is not authenticated, this does nothing and mUser stays null, so every
     * selection is refused. The busy dialog shown here is dismissed on success or by notifyError.
     */
    public void loadUserInfo() {
        if(BreezyClient.getInstance().isAuthenticated()) {
            if(getView() != null)
                getView().getBaseView().showBusyDialog();
            getBreezyClient().getUserInfo(new OperationCallback<UserModel>(OperationCallbackBase.DispatchType.MAIN_THREAD) {
                @Override
                protected void onCompleted(UserModel result) {
                    // The user is kept even if the view is gone, because the select methods read
                    // mUser rather than the view.
                    mUser = result;
                    if (getView() != null) {
                        configureAvailablePrintMethods(result.getPrintMethodSelectionSettings());
                        getView().getBaseView().dismissBusyDialog();
                    }
                }

                @Override
                protected void onError(Exception error) {
                    if (getView() != null) {
                        notifyError(error);
                    }
                }
            });
        }
    }

    /**
     * This only turns options off; nothing here re-enables an option.
     */
    private void configureAvailablePrintMethods(final PrintMethodSelectionSettings settings) {
        if (!settings.getAllowMyPrinters()) {
            getView().disableMyPrinters();
        }
        if (!settings.getAllowMyCompanyPrinters()) {
            getView().disableMyCompanyPrinters();
        }
        if (!settings.getAllowNearbyPrinters()) {
            getView().disableNearbyPrinters();
        }
        if (!settings.getAllowFax()) {
            getView().disableFax();
        }
    }

    /**
     * Dismisses the busy dialog first. Then API errors go to the view's own error handler, and any
     * other error goes to the modal prompt that leads home.
     */
    private void notifyError(Exception error) {
        getView().getBaseView().dismissBusyDialog();
        if(error instanceof BreezyApiException) {
            getView().getBaseView().onError(error);
        } else {
            promptUnexpectedError(error);
        }
    }

    private void promptUnexpectedError(Exception exception) {
        IBaseView view = getView().getBaseView();
        String title = view.getStringResource(R.string.error_dialog_title);
        String message = view.getStringResource(R.string.unexpected_error_message);
        // A WebErrorException swaps in the web-error title and message and is logged for crash
        // reporting. A null or any other exception keeps the generic texts.
        if (exception != null && exception instanceof WebErrorException) {
            title = view.getStringResource(R.string.web_error_exception_title);
            message = view.getStringResource(R.string.web_error_exception_message);
            Logger.logGeneralExceptionOnCrittercism(exception);
        }

        final String okButton = view.getStringResource(R.string.ok_button_title);
        final String emptyButton = "";
        mIsPromptErrorVisible = true;
        view.promptUser(title, message, okButton, emptyButton, new OperationCallback<String>() {
            @Override
            protected void onCompleted(String result) {
                mIsPromptErrorVisible = false;
                // Whichever way the prompt closes, the screen navigates home.
                getView().navigateHome();
            }
            @Override
            protected void onError(Exception error) {
                mIsPromptErrorVisible = false;
                getView().navigateHome();
            }

        });
    }

}
