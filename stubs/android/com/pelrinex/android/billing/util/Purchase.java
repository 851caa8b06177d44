// Stand-in for the in-app billing helper's purchase type (the store's billing service is not available here).
package com.pelrinex.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the receipt JSON (originalJson), from which the product
 * id ("productId") and the order id ("orderId") are read.
 */
public class Purchase {

	private final String mOriginalJson;
	private final String mSku;
	private final String mOrderId;

	public Purchase(String originalJson) throws JSONException {
		JSONObject receipt = new JSONObject(originalJson);
		mOriginalJson = originalJson;
		// Throws JSONException without productId; the real purchase reads it with optString and
		// does not.
		mSku = receipt.getString("productId");
		mOrderId = receipt.optString("orderId");
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
