/*
 * Marks the purchase-credits view as an IPurchasablesView, adding no methods.
 */
package com.pelrinex.android.views;

public interface IPurchaseCreditsView extends IPurchasablesView { 

}
