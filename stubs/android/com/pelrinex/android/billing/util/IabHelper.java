// Stand-in for the in-app billing helper, which talks to the store's billing service (not available here).
package com.pelrinex.android.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the store's billing service inside the process. Setup succeeds unless a test calls
 * setBillingUnavailableForTesting, as on a device without the service. Nothing is paid for and
 * nothing is owned unless a test calls setPaidPurchaseForTesting: that purchase is then owned
 * (listed by the inventory) and the first purchase flow for its product id reports it paid; a
 * later flow while it is still owned answers "item already owned". Consuming removes it.
 * Otherwise a purchase flow answers with an error: not paid. Results reach the listeners on the
 * main looper, as the service's replies do. No key is made or checked, and no activity is
 * started, so no activity result belongs to this helper.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** Owned purchases by product id. */
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();

	/** Product ids whose owned purchase a purchase flow has already reported. */
	private static final Set<String> sReported = new HashSet<String>();

	/** Whether setup answers that billing is unavailable. */
	private static boolean sUnavailable;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** The key is accepted and ignored. */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests: the store holds this purchase as paid and owned. */
	public static synchronized void setPaidPurchaseForTesting(Purchase purchase) {
		sOwned.put(purchase.getSku(), purchase);
		sReported.remove(purchase.getSku());
	}

	/** For tests: forgets every purchase set, so nothing is paid or owned, and makes billing available. */
	public static synchronized void clearPurchasesForTesting() {
		sOwned.clear();
		sReported.clear();
		sUnavailable = false;
	}

	/** For tests: the device has no billing service, so every setup fails. */
	public static synchronized void setBillingUnavailableForTesting() {
		sUnavailable = true;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		final boolean unavailable;
		synchronized (IabHelper.class) {
			unavailable = sUnavailable;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(unavailable
						? new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")
						: new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/** Drops the replies not yet delivered. */
	public void dispose() {
		mHandler.removeCallbacksAndMessages(null);
	}

	/** No purchase flow starts an activity, so every result belongs to someone else. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * No call here checks that setup succeeded, that the helper is not disposed or that no other
	 * async operation is running; the real helper throws IllegalStateException in each case.
	 */
	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Purchase paid = null;
				IabResult result;
				synchronized (IabHelper.class) {
					if (!sOwned.containsKey(sku)) {
						result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Not paid: " + sku);
					} else if (sReported.contains(sku)) {
						result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku);
					} else {
						sReported.add(sku);
						paid = sOwned.get(sku);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					}
				}
				listener.onIabPurchaseFinished(result, paid);
			}
		});
	}

	/** The inventory lists the owned purchases; there are no product details to query. */
	public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Inventory inventory;
				synchronized (IabHelper.class) {
					inventory = new Inventory(sOwned);
				}
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				synchronized (IabHelper.class) {
					if (sOwned.remove(purchase.getSku()) != null) {
						sReported.remove(purchase.getSku());
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed: " + purchase.getSku());
					} else {
						result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
					}
				}
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
