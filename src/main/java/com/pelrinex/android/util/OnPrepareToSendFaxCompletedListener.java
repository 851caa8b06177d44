package com.pelrinex.android.util;

/**
 * Called when fax preparation finishes, with the cover page URL.
 */
public interface OnPrepareToSendFaxCompletedListener {
    void onPrepareToSendFaxCompleted(String coverPageUrl, boolean userPictureChanged);
}
