/*
 * Shows purchasable plans on top of PurchaseActivity, supplying the display text, presenter and
 * mediator that the base class works with. A presenter kept from a configuration change is reused
 * and pointed at the new activity. Otherwise a new one is created, before the base onCreate runs.
 */
package com.pelrinex.android;

import android.app.Activity;
import android.os.Bundle;

import com.pelrinex.android.presenters.IPurchasePresenter;
import com.pelrinex.android.presenters.PurchasePresenter;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.views.IPurchasablesView;
import com.pelrinex.api.models.Purchasable;

public class UpgradeActivity extends PurchaseActivity implements IPurchasablesView {
	private IPurchasePresenter mPresenter;

	@Override
	protected String getPurchasableDisplayText(Purchasable available) {
		// For a plan named Pro priced 4.99 this yields " Pro - $4.99", with the leading space
		// kept.
		return " " + available.getName() + " - $" + available.getPrice();
	}

	@Override
	protected IPurchasePresenter getPresenter() {
		return mPresenter;
	}

	@Override
	protected void createActivityMediator() {
		mActivityMediator = new ActivityMediator(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that getPresenter already returns a presenter while the
		// base class initialises.
		mPresenter = (IPurchasePresenter) getLastNonConfigurationInstance();

		if (mPresenter == null) {
			mPresenter = new PurchasePresenter(this, false);
		} else {
			mPresenter.setView(this);
		}

		// The buy button is relabelled only after super.onCreate, since mBuyButton is available
		// from that point.
		super.onCreate(savedInstanceState);

		mBuyButton.setText(R.string.purchase_plan);
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
