package com.pelrinex.android.util;

/**
 * Called when fax preparation finishes, with the fax number and whether to include a cover sheet.
 */
public interface OnPrepareToSendFaxCompletedListener {
    void onPrepareToSendFaxCompleted(String faxNumber, boolean includeCoversheet);
}
