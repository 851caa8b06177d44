/*
 * Page-credit variant of the purchase screen. It reuses a presenter retained from a previous
 * instance or creates a new one, and it does so before the base onCreate, which calls getPresenter
 * to request the items. It labels each option with its name and price, sets the buy button text,
 * and releases the presenter's billing client on destroy.
 */
package com.pelrinex.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pelrinex.android.presenters.IPurchasePresenter;
import com.pelrinex.android.presenters.PurchasePresenter;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.views.IPurchasablesView;
import com.pelrinex.api.models.PageCreditGoods;
import com.pelrinex.api.models.Purchasable;

public class PurchaseCreditsActivity extends PurchaseActivity implements IPurchasablesView
{          
    //Presenter
    private IPurchasePresenter mPresenter;
    
    @Override
    protected String getPurchasableDisplayText(Purchasable purchasable)
    {
        // Every item is cast to PageCreditGoods. A good named "100 pages" priced 5 gives "  100
        // pages - $5".
        PageCreditGoods good = (PageCreditGoods)purchasable;
        return "  " + good.getName() + " - $" + good.getPrice();
    }
    
    @Override
    protected IPurchasePresenter getPresenter()
    {
        return mPresenter;
    }
        
    @Override
    protected void createActivityMediator()
    {
        mActivityMediator = new ActivityMediator(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must come before super.onCreate, because the base onCreate calls
        // getPresenter().requestGetPurchasables() on a fresh start.
        mPresenter = (IPurchasePresenter) getLastNonConfigurationInstance();
        if (mPresenter == null)
            mPresenter = new PurchasePresenter(this, true);
        else
            mPresenter.setView(this);
        
        super.onCreate(savedInstanceState);
        
        // After super.onCreate, because initUI there assigns mBuyButton. The button stays disabled
        // until the base class enables it when items arrive.
        mBuyButton.setText(R.string.purchase_faxes_text);
        mBuyButton.setEnabled(false);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (mPresenter != null)
        {
            mPresenter.releaseInAppBillingClient();
        }
    }
    
    @Override
    public void onPurchasablesReceived(Purchasable[] purchasables)
    {
        // The subtext is set after the base rebuilds the list, and it is set even when the list is
        // empty.
        super.onPurchasablesReceived(purchasables);
        ((TextView) findViewById(R.id.purchase_subtext)).setText(R.string.purchase_subtext);
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }
}
