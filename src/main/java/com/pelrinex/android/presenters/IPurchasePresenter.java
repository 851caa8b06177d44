/*
 * Declares the purchase flow: loading purchasable items, holding their inventory, buying one, and
 * releasing the in-app billing client. It also takes an activity result's request code, result
 * code and Intent, and returns a boolean.
 */
package com.pelrinex.android.presenters;

import android.content.Intent;

import com.pelrinex.android.views.IPurchasablesView;
import com.pelrinex.api.models.Purchasable;

public interface IPurchasePresenter extends IBasePresenter<IPurchasablesView> {

    void requestGetPurchasables();

    Purchasable[] getPurchasables();

    void setPurchasableInventory(Purchasable[] purchasables);

    void purchase(Purchasable item);

    void releaseInAppBillingClient();

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
