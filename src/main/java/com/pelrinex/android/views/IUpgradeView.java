/*
 * Marks the upgrade view as an IPurchasablesView, adding no methods.
 */
package com.pelrinex.android.views;

public interface IUpgradeView extends IPurchasablesView { 

}
