/*
 * Prints a document in stages on a background thread: it opens the file, asks the subclass for
 * upload settings, encrypts the document, stores the encryption key and IV in the print context,
 * then uploads the encrypted file through the cloud client. The view is told as each stage starts
 * and ends, and upload progress is reported as a percentage. After the upload completes or fails,
 * the encrypted file and the other cache files in its folder are deleted. Subclasses decide only
 * where the upload settings come from, and returning null from getPublicKey stops the flow without
 * an upload.
 */
package com.pelrinex.android.presenters;

import android.util.Log;

import com.pelrinex.android.R;
import com.pelrinex.android.util.EncryptionProvider;
import com.pelrinex.android.util.Logger;
import com.pelrinex.android.util.UploadProgressCallback;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.android.views.ISummaryView;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.callbacks.VoidOperationCallback;
import com.pelrinex.api.models.EncryptedDocument;
import com.pelrinex.api.models.PrintContext;
import com.pelrinex.api.models.UploadSettings;

import java.io.File;
import java.io.FileInputStream;

public abstract class SummaryPresenter extends PresenterBase<ISummaryView> {
    protected static String TAG = "SummaryPresenter";

    /**
     * Converts byte counts to a whole percent by truncation, e.g. 512 of 2048 bytes gives 0.25 and
     * so 25. The callback is built with the main-thread dispatch type because it updates the view.
     */
    protected UploadProgressCallback uploadProgressCallback = new UploadProgressCallback(OperationCallbackBase.DispatchType.MAIN_THREAD) {
        @Override
        protected void onUploadProgressChanged(long bytesSent, long bytesTotal) {
            float progressFraction = (float) bytesSent / (float) bytesTotal;
            int currentProgress = (int) (progressFraction * 100);

            // getView() is checked before each use in this class, so a null view skips the update
            // rather than throwing.
            if (getView() != null) {
                getView().updateProgress(currentProgress);
            }
        }
    };

    protected SummaryPresenter(ISummaryView view) {
        super(view);
    }

    /**
     * Called on the upload thread, so it may block. Return null to abort, and report any error
     * first, because the caller then does nothing further.
     */
    protected abstract UploadSettings getPublicKey();

    /**
     * Returns at once. All the work, including the key fetch, runs on a new thread, and each
     * exception caught there is logged and passed to the view's onError.
     */
    public void printDocument(final PrintContext ctx) {
        Thread uploadThread = new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "Print document: " + ctx.getDocumentPath());
                File doc = new File(ctx.getDocumentPath());

                // Opening the file first means a missing document fails before any key is
                // fetched. The stream is closed however the print ends.
                try (FileInputStream docStream = new FileInputStream(doc)) {

                    UploadSettings uploadSettings = getPublicKey();

                    if (uploadSettings != null) {
                        ctx.setUploadingSettings(uploadSettings);
                        encryptAndSendDocumentStream(ctx, docStream, doc.length());
                    }
                } catch (Exception ex) {
                    Logger.log(Log.ERROR, TAG, ex.getMessage());
                    if (getView() != null) {
                        getView().onError(ex);
                    }
                }
            }
        };

        uploadThread.start();
    }

    /**
     * Catches its own failures, so errors in encryption or in starting the upload are reported
     * here rather than by the catch in printDocument.
     */
    private void encryptAndSendDocumentStream(PrintContext ctx, FileInputStream docStream, long docLength) {
        if (getView() != null) {
            getView().onEncryptionStarted();
        }

        try {
            EncryptedDocument encryptedDoc = EncryptionProvider.encryptDocumentStream(ctx.getUploadingSettings(), docStream);
            new FileInputStream(encryptedDoc.getFile()).close();

            // The key and IV travel in the context passed to printViaCloud, so they must be set
            // before uploadDocument runs.
            ctx.setEncryptionIv(encryptedDoc.get_iv());
            ctx.setEncryptionKey(encryptedDoc.get_key());

            if (getView() != null) {
                getView().onEncryptionComplete();
            }

            uploadDocument(ctx, encryptedDoc.getFile(), uploadProgressCallback);
        } catch (Exception ex) {
            Logger.log(Log.ERROR, TAG, ex.getMessage());
            if (getView() != null) {
                getView().onError(ex);
            }
        }
    }

    /**
     * The success and error callbacks both delete the encrypted file and the cache files in its
     * folder, so the cleanup happens on either outcome.
     */
    private void uploadDocument(final PrintContext ctx, final File encryptedFile, UploadProgressCallback uploadProgressCallback) {
        if (getView() != null) {
            getView().onUploadStarted();
        }

        BreezyClient.getInstance().printViaCloud(ctx, encryptedFile, uploadProgressCallback, new VoidOperationCallback(OperationCallbackBase.DispatchType.MAIN_THREAD) {
            @Override
            public void onCompleted() {
                if (getView() != null) {
                    getView().onUploadComplete();
                }

                if (encryptedFile != null) {
                    encryptedFile.delete();
                    Utilities.deleteCacheFiles(encryptedFile.getParentFile());
                }
            }

            @Override
            public void onError(Exception ex) {

                if (encryptedFile != null) {
                    encryptedFile.delete();
                    Utilities.deleteCacheFiles(encryptedFile.getParentFile());
                }

                Logger.log(Log.ERROR, TAG, "Error printing the document: ", ex);
                Logger.logDataOnCrittercism(ex, ctx.toString());

                if (getView() != null && getView().getBaseView() != null) {
                    // Whether the notice completes or reports an error, the view's
                    // onDoneClicked(null) follows.
                    getView().getBaseView().notifyUser(R.string.printing_error_title, R.string.printing_error_message, new VoidOperationCallback() {

                        @Override
                        public void onError(Exception error) {
                            if (getView() != null) {
                                getView().onDoneClicked(null);
                            }
                        }

                        @Override
                        public void onCompleted() {
                            if (getView() != null) {
                                getView().onDoneClicked(null);
                            }
                        }
                    });
                }
            }
        });
    }
}
