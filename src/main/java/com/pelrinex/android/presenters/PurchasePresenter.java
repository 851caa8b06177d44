/*
 * Runs in-app purchases for a purchasables screen. It fetches the items to sell from the API,
 * starts a store purchase through IabWrapper, and hands each successful store purchase back to the
 * wrapper to register with the API. The constructor flag picks the catalog: page-credit goods for
 * the fax page, payment plans otherwise. The wrapper reports back through the BillingNotifier
 * methods, telling the view whether billing works and when a product has been consumed. A
 * persisted unconsumed-products setting is raised when the store reports an item bought or already
 * owned, and cleared on consumption.
 */
package com.pelrinex.android.presenters;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.pelrinex.android.R;
import com.pelrinex.android.billing.IabWrapper;
import com.pelrinex.android.billing.util.IabHelper;
import com.pelrinex.android.billing.util.IabResult;
import com.pelrinex.android.billing.util.Purchase;
import com.pelrinex.android.util.DisplayableException;
import com.pelrinex.android.util.Logger;
import com.pelrinex.android.util.UserSettings;
import com.pelrinex.android.views.IPurchasablesView;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.models.PageCreditGoods;
import com.pelrinex.api.models.PaymentPlanModel;
import com.pelrinex.api.models.Purchasable;
import com.crittercism.app.Crittercism;

public class PurchasePresenter extends PresenterBase<IPurchasablesView> implements IPurchasePresenter, IabWrapper.BillingNotifier {

    private static final String TAG = PurchasePresenter.class.getSimpleName();

    /**
     * One listener instance receives the outcome of every purchase this presenter starts.
     */
    private PurchaseFinishedListener mPurchaseFinishedListener;
    /**
     * Built in the constructor from the view's activity, so the view must already return its
     * activity at that point. It is released through releaseInAppBillingClient.
     */
    private IabWrapper mWrapper;

    private Purchasable[] mPurchasables;
    /**
     * Chooses which catalog requestGetPurchasables fetches.
     */
    private boolean mIsFaxPagePresenter;

    public PurchasePresenter(IPurchasablesView view, boolean isFaxPagePresenter) {
        super(view);
        mIsFaxPagePresenter = isFaxPagePresenter;
        mPurchaseFinishedListener = new PurchaseFinishedListener();
        mWrapper = new IabWrapper(getView().getActivity(), this);
    }

    @Override
    public void setPurchasableInventory(Purchasable[] items) {
        mPurchasables = items;
    }

    @Override
    public Purchasable[] getPurchasables() {
        return mPurchasables;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are passed to the wrapper, which decides whether they belong to it; the
        // returned boolean is the wrapper's answer.
        return mWrapper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void releaseInAppBillingClient() {
        mWrapper.releaseIabHelper();
    }

    @Override
    public void requestGetPurchasables() {
        // Both branches wrap any failure in a generic displayable error and hand the fetched array
        // straight to the view on the main thread.
        if(!mIsFaxPagePresenter) {
            // Fetch payment-plans from Breezy API
            BreezyClient.getInstance().getPaymentPlans(new OperationCallback<PaymentPlanModel[]>(OperationCallbackBase.DispatchType.MAIN_THREAD) {
                @Override
                protected void onError(Exception error) {
                    getView().getBaseView().onError(new DisplayableException(R.string.unexpected_error_message, error));
                }

                @Override
                protected void onCompleted(PaymentPlanModel[] paymentPlanModels) {
                    getView().onPurchasablesReceived(paymentPlanModels);
                }
            });
        } else {
            BreezyClient.getInstance().getPageCreditGoods(new OperationCallback<PageCreditGoods[]>(OperationCallbackBase.DispatchType.MAIN_THREAD) {
                @Override
                protected void onError(Exception error) {
                    getView().getBaseView().onError(new DisplayableException(R.string.unexpected_error_message, error));
                }

                @Override
                protected void onCompleted(PageCreditGoods[] pageCreditGoods) {
                    getView().onPurchasablesReceived(pageCreditGoods);
                }
            });
        }
    }

    public boolean isBillingSupported() {
        // Returns false when there is no wrapper; otherwise it returns the wrapper's own answer.
        return (mWrapper == null) ? false : mWrapper.isBillingSupported();
    }

    @Override
    public void purchase(Purchasable good){
        Logger.log(Log.DEBUG, TAG, "Purchase button clicked for " + good.getName());
        // When billing is not ready, a breadcrumb is logged and the user sees an init error
        // instead of the store.
        if (!isBillingSupported()) {
            Crittercism.leaveBreadcrumb("Billing is not supported. Something went wrong and Wrapper is not ready.");
            getView().getBaseView().notifyUser(R.string.error_dialog_title, R.string.purchase_init_error);
        }else{
            Activity parent = getView().getActivity();
            // Passes the product id and the shared listener. The outcome arrives in
            // onIabPurchaseFinished.
            mWrapper.purchase(parent, 31337, good.getProductId(), mPurchaseFinishedListener);
        }
    }

    @Override
    public void notifyProductConsumed(Purchasable good) {
        // Clears the persisted flag before telling the view, so the stored state matches the
        // success being shown.
        UserSettings.getInstance(getView().getActivity()).setHasUncnosumedProducts(false);
        getView().onPurchaseSucceeded(good);
    }

    @Override
    public void notifyBillingSupported(boolean isSupported) {
        getView().onBillingSupportReceived(isSupported);
    }

    // Callback for when a purchase is finished
    private class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {

            // A -1005 response returns at once, with no log and no message.
            if (result.getResponse() == -1005) {
                return;
            }

            if (result.isFailure()) {
                // Every other failure is logged with the result's text before the user is told.
                Logger.logDataOnCrittercism(new Exception("Purchase error occurred"), result.toString());


                // Response 7 is handled as already owned: the unconsumed flag is raised and the
                // already-owned message is shown instead of the generic one.
                if(result.getResponse() == 7) {
                    UserSettings.getInstance(getView().getActivity()).setHasUncnosumedProducts(true);
                    getView().getBaseView().notifyUser(R.string.purchase_error_title, R.string.purchase_already_owned);
                } else {
                    getView().getBaseView().notifyUser(R.string.purchase_error_title, R.string.purchase_error_message);
                }
                return;
            }
            // On success the flag is persisted before the API request, so it stays set until
            // notifyProductConsumed clears it, even if that request never completes.
            UserSettings.getInstance(getView().getActivity()).setHasUncnosumedProducts(true);
            getView().getBaseView().showBusyDialog();
            // The wrapper takes the store purchase on to the API.
            mWrapper.requestPurchaseFromBreezyApi(info);
        }
    }


}
