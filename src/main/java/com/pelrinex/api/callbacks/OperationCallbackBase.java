/*
 * Base Runnable for callbacks, with helpers that run this object's run() on a newly started thread
 * or pass it to Utilities.dispatchToMainThread; DispatchType names the three delivery choices.
 */
package com.pelrinex.api.callbacks;

import com.pelrinex.android.util.Utilities;

public abstract class OperationCallbackBase implements Runnable {

    protected void dispatchToNewThread() {
        Thread thread = new Thread(this);
        thread.start();
    }

    protected void dispatchToMainThread() {
        Utilities.dispatchToMainThread(this);
    }

    public enum DispatchType {
        CURRENT_THREAD, MAIN_THREAD, NEW_THREAD
    }
}
