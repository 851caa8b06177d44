package com.pelrinex.android.views;

import android.app.Activity;

import com.pelrinex.api.models.Purchasable;

/**
 * Shared contract for screens that list and buy Purchasable items. Both the credits and upgrade
 * views extend it.
 */
public interface IPurchasablesView extends IBaseViewMediator {
	/**
	 * Notifies the callback of the billing support status for the device
	 */
	void onBillingSupportReceived(boolean isSupported);
	
	/**
	 * Provides the list of Purchasable items to the client 
	 * @param purchasables An array of purchasable items, may be null
	 */
    void onPurchasablesReceived(Purchasable[] purchasables);
    
    /**
     * Notifies the client of successful payment and addition of Purchasable Plan
     * @param purchasable The purchasable data incurred from that payment, with updated information
     */
    void onPurchaseSucceeded(Purchasable purchasable);
    
    /**
     * Exposes the hosting Activity to whoever drives this view.
     */
    Activity getActivity();
}
