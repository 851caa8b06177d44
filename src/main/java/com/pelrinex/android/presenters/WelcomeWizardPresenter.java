/*
 * Handles the welcome wizard's actions: sharing a bundled demo PDF, opening the home screen and
 * requesting the connector install. openShareDemo copies the asset testpage.pdf into the cache
 * directory and offers it through a share chooser. installNow calls the client and, if the view is
 * still present, tells the user that instructions were sent.
 */
package com.pelrinex.android.presenters;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.pelrinex.android.HomeActivity;
import com.pelrinex.android.R;
import com.pelrinex.android.views.IWelcomeWizardView;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.callbacks.VoidOperationCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WelcomeWizardPresenter extends PresenterBase<IWelcomeWizardView> implements IWelcomeWizardPresenter {

    private static final String TAG = WelcomeWizardPresenter.class.getSimpleName();

    public WelcomeWizardPresenter(IWelcomeWizardView view) {
        super(view);

    }

    @Override
    public void openShareDemo() {
        AssetManager assets = getView().getAssestManager();
        File file = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // Any earlier copy with this name in the cache directory is overwritten.
            file = new File(getView().getCacheDir(), "breezy_test_page.pdf");
            in = assets.open("testpage.pdf");
            out = new FileOutputStream(file);

            // Copies in 4096-byte chunks. read returns -1 at the end of the asset, and only the
            // count read each time is written, so the last partial chunk is not padded.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException exception) {
            getView().getBaseView().onError(exception);
            // Nothing is shared from a failed copy; the streams are still closed below.
            return;
        } finally {
            // Output is closed before input, and an IOException from either close is ignored.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException exception) {
            }
        }

        if (file == null) {
            getView().getBaseView().onError(new Exception("Could not create the temp file"));
        } else {

            // The PDF is shared as a file URI with the type application/pdf, and the chooser lists
            // the apps that accept it.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getPath()));
            shareIntent.setType("application/pdf");
            getView().getBaseView().startActivity(Intent.createChooser(shareIntent, "Select Breezy from the list"));
        }
    }

    @Override
    public void openHomeView() {
        // With FLAG_ACTIVITY_CLEAR_TOP, if HomeActivity is already in the task, the activities
        // above it are finished.
        openActivity(HomeActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    public void installNow() {

        getBreezyClient().installConnector(new VoidOperationCallback(OperationCallbackBase.DispatchType.MAIN_THREAD) {
            @Override
            public void onCompleted() {
                IWelcomeWizardView view = getView();
                // Both the view and its base view are checked because either may be null when the
                // reply arrives; if one is missing, only a debug log is written.
                if ((view != null) && (view.getBaseView() != null)) {
                    view.getBaseView().notifyUser(R.string.instructions_sent, R.string.check_instructions);
                } else {
                    Log.d(TAG, "View is null!");
                }
            }

            @Override
            public void onError(Exception ex) {
                if ((getView() != null) && (getView().getBaseView() != null)) {
                    getView().getBaseView().onError(ex);
                }
            }
        });

    }

}
