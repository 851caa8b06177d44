/*
 * Signals completion, with no result value, or an error to the subclass's handlers on the thread
 * that DispatchType chooses. notifyCompleted and notifyError either call the handler at once
 * (CURRENT_THREAD, the default) or schedule this object on the main thread or a new thread. There
 * run() chooses the handler by whether an error is stored, and getError exposes that same stored
 * error.
 */
package com.pelrinex.api.callbacks;

public abstract class VoidOperationCallback extends OperationCallbackBase {
    /**
     * Written only by notifyError and never reset, so after an error every later dispatched run()
     * calls onError, and getError keeps returning it.
     */
    private Exception mError;
    private DispatchType mDispatchType;

    public VoidOperationCallback() {
        mDispatchType = DispatchType.CURRENT_THREAD;
    }

    public VoidOperationCallback(DispatchType dispatchType) {
        mDispatchType = dispatchType;
    }

    /**
     * Stores nothing; the dispatched paths rely on mError still being null, so that run() picks
     * onCompleted.
     */
    public void notifyCompleted() {
        if (mDispatchType == DispatchType.MAIN_THREAD) {
            dispatchToMainThread();
        } else if (mDispatchType == DispatchType.NEW_THREAD) {
            dispatchToNewThread();
        } else {
            onCompleted();
        }
    }

    public void notifyError(Exception error) {
        // Stored before dispatch because run() on another thread reads the field; storing null
        // makes a dispatched run() call onCompleted.
        mError = error;

        if (mDispatchType == DispatchType.MAIN_THREAD) {
            dispatchToMainThread();
        } else if (mDispatchType == DispatchType.NEW_THREAD) {
            dispatchToNewThread();
        } else {
            onError(error);
        }
    }

    @Override
    public void run() {
        if (mError != null) {
            onError(mError);
        } else {
            onCompleted();
        }
    }

    public abstract void onCompleted();

    public abstract void onError(Exception error);

    /**
     * Null until notifyError stores an error; the value is kept after the handlers have run.
     */
    public Exception getError() {
        return mError;
    }

}
