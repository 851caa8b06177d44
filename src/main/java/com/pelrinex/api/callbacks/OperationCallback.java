/*
 * Delivers one typed result or one error to the subclass's onCompleted or onError on the thread
 * that DispatchType selects. notifyCompleted and notifyError first store the outcome in a field.
 * With CURRENT_THREAD, the default, they then call the handler directly. With the other types they
 * hand this object as a Runnable to the main thread or to a new thread, and run() picks the
 * handler by checking whether an error was stored.
 */
package com.pelrinex.api.callbacks;

public abstract class OperationCallback<T> extends OperationCallbackBase {
    /**
     * Set by notifyError and never cleared, so once an error is stored, every later dispatched
     * run() on this instance reports it, even after notifyCompleted.
     */
    private Exception error;
    private T result;
    private DispatchType dispatchType;

    public OperationCallback() {
        dispatchType = DispatchType.CURRENT_THREAD;
    }

    public OperationCallback(DispatchType dispatchType) {
        this.dispatchType = dispatchType;
    }

    /**
     * The result is stored before dispatch because run() reads it from the field on the target
     * thread; with CURRENT_THREAD the handler receives the argument directly.
     */
    public void notifyCompleted(T result) {
        this.result = result;

        if (dispatchType == DispatchType.MAIN_THREAD) {
            dispatchToMainThread();
        } else if (dispatchType == DispatchType.NEW_THREAD) {
            dispatchToNewThread();
        } else {
            onCompleted(result);
        }
    }

    public void notifyError(Exception error) {
        // Passing null here means a dispatched run() calls onCompleted instead of onError, while
        // the direct path calls onError(null).
        this.error = error;

        if (dispatchType == DispatchType.MAIN_THREAD) {
            dispatchToMainThread();
        } else if (dispatchType == DispatchType.NEW_THREAD) {
            dispatchToNewThread();
        } else {
            onError(error);
        }
    }

    @Override
    public void run() {
        if (error != null) {
            onError(error);
        } else {
            onCompleted(result);
        }
    }

    protected abstract void onCompleted(T result);

    protected abstract void onError(Exception error);
}
