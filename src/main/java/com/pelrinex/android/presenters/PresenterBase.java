/*
 * Gives every presenter one place to keep its view and reach the shared API client singleton. Each
 * openActivity overload builds an Intent or takes one, and all of them end in the Intent overload,
 * which starts it through the view's base view. A view must therefore be set before any of them is
 * called. The lifecycle and tracking hooks stay empty until a subclass overrides them, and logout
 * passes straight to the client.
 */
package com.pelrinex.android.presenters;

import android.content.Intent;

import com.pelrinex.android.BreezyApplication;
import com.pelrinex.android.views.IBaseViewMediator;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.IBreezyClient;

/**
 * Base of every presenter: holds the view, hands out the API client and opens activities through
 * the view's IBaseView.
 */
public abstract class PresenterBase<T extends IBaseViewMediator> implements IBasePresenter<T> {

    private T mView;

    public PresenterBase(T view) {
        mView = view;
    }

    @Override
    public T getView() {
        return mView;
    }

    @Override
    public void setView(T view) {
        mView = view;
    }

    protected IBreezyClient getBreezyClient() {
        return BreezyClient.getInstance();
    }

    protected void openActivity(Class<?> activity) {
        // The application instance is the Intent's context, so no activity is needed to build it;
        // only the final start goes through the view.
        openActivity(new Intent(BreezyApplication.getInstance(), activity));
    }

    protected void openActivity(Class<?> activity, int flags) {
        Intent intent = new Intent(BreezyApplication.getInstance(), activity);
        // setFlags replaces whatever flags the Intent already had rather than adding to them.
        intent.setFlags(flags);
        openActivity(intent);
    }

    protected void openActivity(Intent intent) {
        getView().getBaseView().startActivity(intent);
    }

    /**
     * Nothing is tracked, set up or torn down here.
     */
    @Override
    public void trackViewOpen() {
    }

    @Override
    public void trackViewClosed() {
    }

    @Override
    public void init() {
    }

    @Override
    public void deinit() {
    }

    @Override
    public void logout() {
        getBreezyClient().logout();
    }
}
