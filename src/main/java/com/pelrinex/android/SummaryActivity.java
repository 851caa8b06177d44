/*
 * Base for summary screens that switch one layout between a progress state, a retry state and a
 * done state, and that ignore Back while progress is shown. Subclasses supply the presenter
 * through getPresenter. Retry calls printDocument again with the current print context. The
 * state-changing callbacks (error, encryption started, upload started, upload complete) post their
 * view changes through runOnUiThread, so they can be called from any thread. Done returns either
 * to the third-party request handler or to the home screen.
 */
package com.pelrinex.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrinex.android.presenters.SummaryPresenter;
import com.pelrinex.android.util.Constants;
import com.pelrinex.android.views.ISummaryView;

import roboguice.inject.InjectView;

public abstract class SummaryActivity<T extends SummaryPresenter> extends
        PrintContextActivity implements ISummaryView {
    /**
     * False by default and set only by the display methods: displayProgress blocks Back,
     * displayRetry allows it, and displayDone leaves it as it was.
     */
    private boolean mAllowBack;
    @InjectView(R.id.status) private TextView mStatusText;
    @InjectView(R.id.upload_progress_bar) private ProgressBar mUploadProgressBar;
    @InjectView(R.id.done_button_layout) private View mDoneButtonLayout;
    @InjectView(R.id.retry_button_layout) private View mRetryButtonLayout;
    
    @Override
    public void onBackPressed() {
        if(mAllowBack) {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onPostCreate (Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        String header = getPrintContext().getDocumentName();
        // The header shows the print context's document name, so the print context must be
        // available by onPostCreate.
        mActivityMediator.setHeaderText(header);
    }
    
    protected void displayProgress() {
        mStatusText.setVisibility(View.VISIBLE);
        mUploadProgressBar.setVisibility(View.VISIBLE);
        mDoneButtonLayout.setVisibility(View.GONE);
        mRetryButtonLayout.setVisibility(View.GONE);
        mAllowBack = false;
    }
    
    protected void displayRetry() {
        mStatusText.setVisibility(View.GONE);
        mUploadProgressBar.setVisibility(View.GONE);
        mDoneButtonLayout.setVisibility(View.GONE);
        mRetryButtonLayout.setVisibility(View.VISIBLE);
        mAllowBack = true;
    }
    
    protected void displayDone() {
        mStatusText.setVisibility(View.GONE);
        mUploadProgressBar.setVisibility(View.GONE);
        mDoneButtonLayout.setVisibility(View.VISIBLE);
        mRetryButtonLayout.setVisibility(View.GONE);

        // Build-specific message first. Otherwise a notice appears only when a selected endpoint
        // exists and needs a release code; with a null endpoint no dialog is shown.
        if (Constants.isGoPrintBuild()) {
            mActivityMediator.notifyUser(R.string.document_sent_dialog_title, R.string.document_sent_dialog_message_go_print);
        } else if (getPrintContext().getSelectedEndpoint() != null && getPrintContext().getSelectedEndpoint().getRequiresReleaseCode()) {
            mActivityMediator.notifyUser(R.string.document_sent_dialog_title, R.string.document_sent_dialog_message);
        }
    }
    
    @Override
    public void onDoneClicked (View v) {
        // When the print flow was started by another app's request, Done goes back to the activity
        // that received that request instead of the home screen.
        boolean isRunningTask = BreezyApplication.getInstance().isIsRunningThirdPartyTask();
        if (isRunningTask) {
            // Return to the activity that handled the third-party request.
            Intent finishTask = new Intent(this, IntentFilterActivity.class);
            // If IntentFilterActivity is already in the task, CLEAR_TOP with SINGLE_TOP closes the
            // screens above it and reuses it instead of stacking a new one; the task is also kept
            // out of recents.
            finishTask.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mActivityMediator.transitionToActivity(finishTask, true);
        } else {
            mActivityMediator.transitionToActivity(HomeActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
    }

    public void onRetryClicked (View v) {
        // Progress is shown first, so Back is blocked again before the presenter restarts the
        // send.
        displayProgress();
        getPresenter().printDocument(getPrintContext());
    }

    protected abstract T getPresenter();

    @Override
    public void updateProgress(int percent) {
        mUploadProgressBar.setProgress(percent);
        mUploadProgressBar.invalidate();
    }

    @Override
    public void onError(Exception e) {
        // Copied to a final local so the anonymous Runnable can capture it.
        final Exception ex = e;
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mActivityMediator.onError(ex);
                        // Switching to retry re-enables Back and shows the retry button after the
                        // mediator reports the error.
                        displayRetry();
                    }
                }
                );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onEncryptionStarted() {        
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                mStatusText.setText(getResources().getString(R.string.encrypting_document_message));
                                // Encryption reports no percentage, so the bar spins
                                // indeterminately; onUploadStarted switches it back to determinate
                                // at 0.
                                mUploadProgressBar.setIndeterminate(true);
                            }
                        }
                        );
    }

    @Override
    public void onEncryptionComplete() {
    }

    @Override
    public void onUploadStarted() {        
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                mStatusText.setText(getResources().getString(R.string.sending_document_message));
                                mUploadProgressBar.setIndeterminate(false);
                                mUploadProgressBar.setProgress(0);
                            }
                        }
                        );
    }

    @Override
    public void onUploadComplete() {
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                displayDone();
                            }
                        }
                        );
    }

}
