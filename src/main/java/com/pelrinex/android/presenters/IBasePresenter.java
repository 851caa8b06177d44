/*
 * Declares what every presenter shares: access to its view, tracking view open and close, logout,
 * and init and deinit.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.views.IBaseViewMediator;

public interface IBasePresenter<T extends IBaseViewMediator> extends IDataServicePresenter {

    T getView();

    void setView(T view);

    void trackViewOpen();

    void trackViewClosed();

    void logout();

    void init();

    void deinit();
}
