package com.pelrinex.android;

/** Receives upload progress updates. */
public abstract class TransmissionProgressObserver {
    /**
     * Reports progress as uploaded out of total; for example, 512 of 2048 is 25%.
     */
    public abstract void onUploadProgressChanged(long uploaded, long total);
}
