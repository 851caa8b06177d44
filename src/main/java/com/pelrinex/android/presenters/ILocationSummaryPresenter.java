/*
 * Adds one step to the base presenter: advancing to the next view.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.views.IBaseViewMediator;

public interface ILocationSummaryPresenter<T extends IBaseViewMediator> extends IBasePresenter<T> {

    void openNextView();
}
