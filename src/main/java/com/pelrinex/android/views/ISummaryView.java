package com.pelrinex.android.views;

import android.view.View;

/**
 * The interface for modifying the current summary screen 
 */
public interface ISummaryView extends IPrintContextView {
	/**
	 * Stage callbacks for encryption and then upload. updateProgress carries the current progress
	 * value.
	 */
	void onEncryptionStarted();
	void onEncryptionComplete();
	void onUploadStarted();
	void onUploadComplete();
	void updateProgress(int value);
	void onError(Exception ex);
	void onDoneClicked(View view);
}
