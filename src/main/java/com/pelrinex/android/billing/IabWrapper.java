/*
 * Connects in-app billing through IabHelper with the server's record of purchases. The constructor
 * starts billing setup, retrying a limited number of times, and reports the outcome through
 * BillingNotifier. It also loads credit goods and payment plans from BreezyClient into one shared
 * list. Once that list holds more than the threshold, the inventory is queried and each owned
 * product is confirmed with the server. Only after the server confirms is the purchase consumed
 * and the notifier told which product it was.
 */
package com.pelrinex.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelrinex.android.BreezyApplication;
import com.pelrinex.android.R;
import com.pelrinex.android.billing.util.IabHelper;
import com.pelrinex.android.billing.util.IabResult;
import com.pelrinex.android.billing.util.Inventory;
import com.pelrinex.android.billing.util.Purchase;
import com.pelrinex.android.util.Logger;
import com.pelrinex.android.views.IBaseView;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.callbacks.VoidOperationCallback;
import com.pelrinex.api.models.PageCreditGoods;
import com.pelrinex.api.models.PaymentPlanModel;
import com.pelrinex.api.models.Purchasable;
import com.crittercism.app.Crittercism;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IabWrapper {

	/**
	 * The restore check runs only when more than 5 goods are loaded. For example, 3 credit goods
	 * then 4 plans give 3 (no check) and then 7 (check). With 6 goods and 2 plans it runs after
	 * both callbacks.
	 */
	private static final int INVENTORY_TRESHOLD = 5;
	private static final int MAX_RETRIES = 3;
	private static final String TAG = IabWrapper.class.getSimpleName();
	/**
	 * Counts down failed setup attempts. Starting at 3, the first two failures retry and the third
	 * reports billing as unsupported.
	 */
	private int mRetriesCount = MAX_RETRIES;
	private IabHelper mIabHelper;
	private BillingNotifier mBillingNotifier;
	private SetupProgressListener mSetupListener;
	private List<Purchasable> mGoods;
	private InventoryCheckerListener mInventoryListener;
	private ConsumeFinishedListener mConsumeFinishedListener;
	/**
	 * Only the list's initial capacity; more goods can be added.
	 */
	private static final int MAX_GOODS = 10;
	/**
	 * Stays false until a setup attempt succeeds.
	 */
	private boolean mIsBillingSupported;
	private IBaseView mView;

	public IabWrapper(Context ctx, BillingNotifier observer) {
		mIabHelper = new IabHelper(ctx, BreezyApplication.getInstance().getAppLicenseKey());
		mBillingNotifier = observer;
		mSetupListener = new SetupProgressListener();
		mIabHelper.startSetup(mSetupListener);
		mGoods = new ArrayList<Purchasable>(MAX_GOODS);
		mInventoryListener = new InventoryCheckerListener();
		mConsumeFinishedListener = new ConsumeFinishedListener();
		getGoodsFromBreezyApi();
	}

	private void getGoodsFromBreezyApi() {
		// Both requests are in flight at once and append to the same list, so its order depends on
		// which callback completes first.
		BreezyClient.getInstance().getPageCreditGoods(new OperationCallback<PageCreditGoods[]>(OperationCallbackBase.DispatchType.MAIN_THREAD) {

			@Override
			protected void onCompleted(PageCreditGoods[] result) {
				mGoods.addAll(Arrays.asList(result));
				if (mGoods.size() > INVENTORY_TRESHOLD) {
					checkAndRestorePurchasedItems();
				}
			}

			@Override
			protected void onError(Exception error) {
				Logger.log(Log.ERROR, TAG, "Error retrieving goods: ", error);
			}
		});

		BreezyClient.getInstance().getPaymentPlans(new OperationCallback<PaymentPlanModel[]>(OperationCallbackBase.DispatchType.MAIN_THREAD) {

			@Override
			protected void onCompleted(PaymentPlanModel[] result) {
				mGoods.addAll(Arrays.asList(result));
				if (mGoods.size() > INVENTORY_TRESHOLD) {
					checkAndRestorePurchasedItems();
				}
			}

			@Override
			protected void onError(Exception error) {
				Logger.log(Log.ERROR, TAG, "Error retrieving goods: ", error);
			}
		});
	}

	public void setView(IBaseView view) {
		mView = view;
	}

	/**
	 * After release, handleActivityResult returns false and checkAndRestorePurchasedItems falls
	 * through to notifying the view.
	 */
	public void releaseIabHelper() {
		if (mIabHelper != null) {
			mIabHelper.dispose();
		}
		mIabHelper = null;
	}

	public boolean isBillingSupported() {
		return mIsBillingSupported;
	}

	/**
	 * When billing is unsupported or released, the view is told instead; with no view set, nothing
	 * happens.
	 */
	public void checkAndRestorePurchasedItems() {
		if (mIsBillingSupported && mIabHelper != null) {
			mIabHelper.queryInventoryAsync(true, mInventoryListener);
		} else if (mView != null) {
			mView.notifyUser(R.string.in_app_billing_not_supported, R.string.iab_not_supported_message);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when the helper has been released, so the result is not claimed as a
		// billing result.
		return mIabHelper != null? mIabHelper.handleActivityResult(requestCode, resultCode, data) : false;
	}

	public void purchase(Activity parent, int requestCode, String productId, IabHelper.OnIabPurchaseFinishedListener listener) {
		if (mIsBillingSupported) {
			mIabHelper.launchPurchaseFlow(parent, productId, requestCode, listener);
		}
	}

	public void consumePurchasedItem(Purchase purchase) {
		mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
	}

	/**
	 * The server must confirm a purchase before it is consumed. On error it is only logged, so the
	 * purchase stays unconsumed and a later inventory query finds it again.
	 */
	public void requestPurchaseFromBreezyApi(final Purchase purchase) {
		Logger.log(Log.DEBUG, TAG, "Request purchase from Breezy Server. Product id: " + purchase.getSku() + ", order id: " + purchase.getOrderId());
		VoidOperationCallback callback = new VoidOperationCallback(OperationCallbackBase.DispatchType.MAIN_THREAD) {
			@Override
			public void onError(Exception error) {
				Logger.logDataOnCrittercism(new Exception("Failed to retrieve purchase: "), "Purchase : " + purchase.toString() + "purchase.getShku() : " + purchase.getSku() + "purchase.getOrderId() : " + purchase.getOrderId());
			}

			@Override
			public void onCompleted() {
				Logger.log(Log.DEBUG, TAG, "Breezy Purchase confirmed for product id: " + purchase.getSku() + ", order id: " + purchase.getOrderId());
				consumePurchasedItem(purchase);
				Crittercism.leaveBreadcrumb("Breezy Purchase confirmed for product id: " + purchase.getSku() + ", order id: " + purchase.getOrderId());
			}
		};

		// Throws IllegalStateException if the SKU is not among the goods loaded so far.
		Purchasable product = getPurchasableBySku(purchase.getSku());

		// The product's type picks the call: credits send the quantity, while plans send the plan
		// id with the purchase's raw JSON.
		if (product instanceof PageCreditGoods) {
			PageCreditGoods credits = (PageCreditGoods) product;
			BreezyClient.getInstance().addCredits(purchase, credits.getQuantity(), callback);
		} else if (product instanceof PaymentPlanModel) {
			PaymentPlanModel plan = (PaymentPlanModel) product;
			BreezyClient.getInstance().updateUserPlan(plan.getPaymentPlanId(),purchase.getOriginalJson(), callback);
		}
	}

	/**
	 * Linear search by product id, returning the first match.
	 */
	private Purchasable getPurchasableBySku(String sku) {

		if (mGoods != null) {
			for (Purchasable purchase : mGoods) {
				if (purchase.getProductId().equals(sku)) {
					return purchase;
				}
			}
		}

		throw new IllegalStateException("Requested non-existent product id");

	}

	private class SetupProgressListener implements IabHelper.OnIabSetupFinishedListener {

		@Override
		public void onIabSetupFinished(IabResult result) {
			if (!result.isSuccess()) {
				Logger.log(Log.DEBUG, TAG, "Problem setting up In-app billing: " + result);
			}

			if (result.isSuccess()) {
				mIsBillingSupported = true;
				mBillingNotifier.notifyBillingSupported(mIsBillingSupported);
			} else {
				// Each failure uses one attempt and restarts setup with the same listener until
				// attempts run out.
				--mRetriesCount;
				if (mRetriesCount <= 0) {
					mIsBillingSupported = false;
					mBillingNotifier.notifyBillingSupported(mIsBillingSupported);
				} else {
					mIabHelper.startSetup(mSetupListener);
				}
				// Every failed attempt is logged, including the final one.
				Logger.logDataOnCrittercism(new Exception(), "Result Message (Problem setting up In-app billing) : " + result.getMessage() + "Result : " + result.toString());
			}
		}


	}

	private class InventoryCheckerListener implements IabHelper.QueryInventoryFinishedListener {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			// A failed query restores nothing.
			if (result.isSuccess()) {
				restorePurchases(inv, mGoods);
			}
		}

		private void restorePurchases(Inventory inv, List<Purchasable> items) {
			// Every loaded product found in the inventory is confirmed with the server; products
			// not owned are skipped.
			for (Purchasable product : items) {
				if (inv.hasPurchase(product.getProductId())) {
					requestPurchaseFromBreezyApi(inv.getPurchase(product.getProductId()));
				}
			}
		}

	}

	/**
	 * Receives the setup outcome once, on success or after retries run out, and each product whose
	 * purchase was consumed.
	 */
	public interface BillingNotifier {
		void notifyBillingSupported(boolean supported);
		void notifyProductConsumed(Purchasable product);
	}

	private class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (mBillingNotifier != null) {
				// Maps the consumed purchase back to its loaded product by SKU before notifying.
				mBillingNotifier.notifyProductConsumed(getPurchasableBySku(purchase.getSku()));
			}
		}
	}

}
