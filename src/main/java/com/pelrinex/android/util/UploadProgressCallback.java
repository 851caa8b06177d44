/*
 * Base for upload progress callbacks that runs onUploadProgressChanged on the thread chosen by a
 * DispatchType, which defaults to the caller's thread.
 */
package com.pelrinex.android.util;

import com.pelrinex.api.callbacks.OperationCallbackBase.DispatchType;

import java.io.Serializable;

public abstract class UploadProgressCallback implements Serializable {

    private DispatchType dispatchType;

    private static final long serialVersionUID = 3981091442283835590L;

    public UploadProgressCallback() {
        this.dispatchType = DispatchType.CURRENT_THREAD;
    }

    /**
     * If the current thread has a GUI component, then UploadProgressCallback's methods
     * should be dispatched to the main GUI thread.
     */
    public UploadProgressCallback(DispatchType dispatchType) {
        this.dispatchType = dispatchType;
    }

    public void notifyUploadProgressChanged(final long progress, final long total) {
        Runnable runnable = new Runnable() {
            public void run() {
                onUploadProgressChanged(progress, total);
            }
        };

        // MAIN_THREAD posts through Utilities.dispatchToMainThread, and NEW_THREAD starts a
        // separate thread for every update. Any other value, including null, runs the handler
        // inline before this method returns.
        if (dispatchType == DispatchType.MAIN_THREAD) {
            Utilities.dispatchToMainThread(runnable);
        } else if (dispatchType == DispatchType.NEW_THREAD) {
            Thread t = new Thread(runnable);
            t.start();
        } else {
            runnable.run();
        }
    }

    protected abstract void onUploadProgressChanged(long progress, long total);
}
