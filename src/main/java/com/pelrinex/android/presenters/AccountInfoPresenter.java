/*
 * Connects the account-info screen to the shared client. It fetches the current user's details and
 * pushes them to the view, then sends edited details back and reports completion or failure. Both
 * calls are asynchronous, and their callbacks are requested with MAIN_THREAD dispatch.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.R;
import com.pelrinex.android.util.DisplayableException;
import com.pelrinex.android.views.IAccountInfoView;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.callbacks.VoidOperationCallback;
import com.pelrinex.api.models.UserInfoRequest;
import com.pelrinex.api.models.UserModel;

public class AccountInfoPresenter extends PresenterBase<IAccountInfoView> implements IAccountInfoPresenter {

    public AccountInfoPresenter(IAccountInfoView view) {
        super(view);
    }

    @Override
    public void requestGetUserInfo() {
        BreezyClient.getInstance().getUserInfo(new OperationCallback<UserModel>(OperationCallbackBase.DispatchType.MAIN_THREAD) {

            @Override
            protected void onCompleted(UserModel result) {
                getView().onUserInfoRetrieved(result);
            }

            @Override
            protected void onError(final Exception error) {
                // A fetch error is passed to the view unchanged, while a save error below is
                // wrapped in the generic unexpected-error message.
                getView().getBaseView().onError(error);
            }
        });
    }

    @Override
    public void save(UserInfoRequest userInfo) {
        BreezyClient.getInstance().updateUserInfo(userInfo, new VoidOperationCallback(OperationCallbackBase.DispatchType.MAIN_THREAD) {

            @Override
            public void onCompleted() {
                getView().onSaveComplete();
            }

            @Override
            public void onError(Exception error) {
                // Every save failure, whatever its cause, is shown with the same generic message,
                // and the original error is kept inside the wrapper.
                getView().getBaseView().onError(new DisplayableException(R.string.unexpected_error_message, error));
            }
        });
    }
}
