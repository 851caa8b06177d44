/*
 * Declares the account-info presenter's two operations: loading the user's details and saving
 * edited ones.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.views.IAccountInfoView;
import com.pelrinex.api.models.UserInfoRequest;

public interface IAccountInfoPresenter extends IBasePresenter<IAccountInfoView> {

    void requestGetUserInfo();

    void save(UserInfoRequest userInfo);
}
