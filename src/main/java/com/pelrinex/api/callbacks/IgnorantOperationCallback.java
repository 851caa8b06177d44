/*
 * A VoidOperationCallback whose completion and error handlers both do nothing, so every
 * notification it receives is discarded.
 */
package com.pelrinex.api.callbacks;

public class IgnorantOperationCallback extends VoidOperationCallback {

    @Override
    public void onCompleted() {/*nothing*/}
    @Override
    public void onError(Exception error) {/*nothing*/}

}
