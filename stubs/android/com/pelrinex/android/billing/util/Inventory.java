// Stand-in for the in-app billing helper's inventory type (the store's billing service is not available here).
package com.pelrinex.android.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns (bought and not yet consumed), by product id.
 */
public class Inventory {

	private final Map<String, Purchase> mPurchases;

	Inventory(Map<String, Purchase> purchases) {
		mPurchases = new HashMap<String, Purchase>(purchases);
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
