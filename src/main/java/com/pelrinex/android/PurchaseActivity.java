package com.pelrinex.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrinex.android.presenters.IPurchasePresenter;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.Logger;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.android.views.IBaseView;
import com.pelrinex.android.views.IPurchasablesView;
import com.pelrinex.api.callbacks.VoidOperationCallback;
import com.pelrinex.api.models.PageCreditGoods;
import com.pelrinex.api.models.PaymentPlanModel;
import com.pelrinex.api.models.Purchasable;
import com.crittercism.app.Crittercism;

/**
 * Base screen for buying items through a presenter that subclasses supply. On a fresh start,
 * onCreate shows a busy dialog and requests the purchasables. The presenter answers through the
 * IPurchasablesView callbacks for billing support, the received items and purchase success.
 * onPurchasablesReceived builds a RadioGroup that alternates CreditRadioButtons, each holding its
 * Purchasable, with thin rule views. onBuyClicked reads the checked button and passes its item to
 * the presenter. Across recreation, the inventory and the checked index go into the Bundle, and
 * the presenter is handed over through onRetainNonConfigurationInstance. Subclasses supply the
 * presenter and each button's label.
 */
public abstract class PurchaseActivity extends BaseActivity implements IPurchasablesView 
{
    //Constants
    public static final int PURCHASE_CODE = 31337;
    
    /** The key used to save the purchase inventory. */
    protected static final String KEY_STATE_PURCHASABLES = 
        "com.pelrinex.android.fragments.PurchaseFragment.KEY_STATE_PURCHASABLES";

    /** The key used to save the check position */
    protected static final String KEY_STATE_SELECTED_INDEX = 
        "com.pelrinex.android.fragments.PurchaseFragment.KEY_STATE_SELECTED_INDEX";
    
    /**
     * Log and breadcrumb prefix used by onActivityResult.
     */
    private static final String TAG = PurchaseActivity.class.getSimpleName();
    
    //Views
    /** The buy button. */
    protected Button mBuyButton;
        
    /** The radio credit bundles. */
    protected RadioGroup mRadioCreditBundles;
    
    private LinearLayout mPurchaseCreditsLayout;
    private TextView mNoDataText;
    
    /**
     * Hidden and replaced by mNoDataText when billing is reported as unsupported.
     */
    private ScrollView purchasableContainer;
    
    @Override
    protected void createActivityMediator()
    {
        mActivityMediator = new ActivityMediator(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_fragment_layout);
        
        initUI();        
        
        // Runs only on first creation, because on recreation onRestoreInstanceState rebuilds the
        // list from the Bundle. It also needs a mediator, since the busy dialog is shown first and
        // dismissed once items arrive.
        if (savedInstanceState == null && mActivityMediator != null)
        {
            mActivityMediator.showBusyDialog();
            getPresenter().requestGetPurchasables();
        }
    }
    
    /**
     * Inits the ui.
     */
    private void initUI()
    {
        // Looked up by id, so initUI must run after setContentView or these fields stay null.
        mBuyButton = (Button) findViewById(R.id.btn_purchase);
        mPurchaseCreditsLayout = (LinearLayout) findViewById(R.id.view_purchase_credits_layout);
        
        mNoDataText = (TextView) findViewById(R.id.billing_not_available_text);
        purchasableContainer = (ScrollView) findViewById(R.id.purchasableContainer);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // save the purchasables
        if (getPresenter().getPurchasables() != null)
        {
            // Stored as parcelables so that onRestoreInstanceState can rebuild the list without
            // asking the presenter again.
            Parcelable[] parcels = getPresenter().getPurchasables();
            state.putParcelableArray(KEY_STATE_PURCHASABLES, parcels);
        }
        
        // The radio group is taken as the layout's first child, because onPurchasablesReceived
        // clears the layout and adds only that group.
        if (mPurchaseCreditsLayout != null)
        {
            // Save the option that was selected.
            RadioGroup rg = (RadioGroup) mPurchaseCreditsLayout.getChildAt(0);
            if (rg != null)
            {
                // find out which radio button is checked, if any. Make sure we check for -1.
                int id = rg.getCheckedRadioButtonId();
                // getCheckedRadioButtonId returns -1 when nothing is checked, so no index is saved
                // in that case.
                if (id > -1)
                {
                    View btn = rg.findViewById(id);
                    // The index counts the rule views too, so buttons sit at even positions. With
                    // three items, the third button is saved as 4.
                    int index = rg.indexOfChild(btn);

                    //save this checked index.
                    state.putInt(KEY_STATE_SELECTED_INDEX, index);
                }
            }
        }
    }
    
    @Override
    public void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);

        if (state != null)
        {
            //restore the saved purchasables, if any.
            Parcelable[] parcels = state.getParcelableArray(KEY_STATE_PURCHASABLES);
            // Rebuilding calls onPurchasablesReceived, which checks the last button by default.
            // The saved index is applied afterwards, so it overrides that default.
            if (parcels != null && parcels.length > 0)
            {
                Purchasable[] purchasables = unwrapParcels(parcels);
                onPurchasablesReceived(purchasables);
            }
            
            int index = state.getInt(KEY_STATE_SELECTED_INDEX, -1);
            if (index > -1)
            {
                // If no purchasables were restored, the layout has no child and getChildAt returns
                // null, so the selection step is skipped.
                RadioGroup rg = (RadioGroup) mPurchaseCreditsLayout.getChildAt(0);
                if (rg != null)
                {
                    // Reads the same key again, so this is the same value as index.
                    View btn = rg.getChildAt(state.getInt(KEY_STATE_SELECTED_INDEX));
                    rg.check(btn.getId());
                }
            }
        }
    }
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The presenter is detached first so that its callbacks do not reach this dying instance;
        // the subclass's onCreate reattaches it with setView.
        getPresenter().setView(null);
        return getPresenter();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.log(Log.DEBUG, TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        Crittercism.leaveBreadcrumb(TAG+"onActivityResult:"+requestCode+","+resultCode+","+data);
        // The presenter gets the first chance to handle the result; only when it returns false
        // does the default handling run.
        if (!getPresenter().handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Logger.log(Log.DEBUG, TAG, "onActivityResult handled by IABUtil.");
        }
    }
        
    /**
     * On buy clicked.
     *
     * @param v the v
     */
    public void onBuyClicked(View v)
    {
        // Null until items have been received. A checked id of -1 means no selection, and either
        // case falls through to the warning below.
        if (mRadioCreditBundles != null)
        {
            int id = mRadioCreditBundles.getCheckedRadioButtonId();
            if(id >= 0)
            {
                //get the purchasable that was linked to this button.
                CreditRadioButton selected = (CreditRadioButton)findViewById(id);
                // The checked view is a CreditRadioButton, since the group's only radio buttons
                // are created in onPurchasablesReceived. Returning here skips the warning.
                onPurchaseButtonClick(selected.getPurchasable());
                return;
            }
        }

        //no item selected
        mActivityMediator.notifyUser(R.string.warning_title, R.string.select_item_to_buy);
    }
    
    @Override
    public void onPurchaseSucceeded(Purchasable breezyItem)
    {   
        // The dialog is dismissed before the success message is shown.
        mActivityMediator.dismissBusyDialog();
        notifyUserOnSuccefullPurchase(breezyItem, this);
    }
    
    /**
     * Static and given the activity explicitly, so it relies only on that BaseActivity and its
     * base view. The message is chosen by the item's runtime type: page credits get a formatted
     * message with a callback, payment plans get fixed strings with no callback, and any other
     * type gets literal text with the callback.
     */
    public static void notifyUserOnSuccefullPurchase(Purchasable purchase, final BaseActivity activity)
    {
        IBaseView view = activity.getBaseView();   
        
        VoidOperationCallback notifyPurchase = new VoidOperationCallback()
        {      
            @Override
            public void onError(Exception ex)
            {
                //not implemented.
            }
            
            @Override
            public void onCompleted()
            {
                // Switches the hosting parent to its first tab. A standalone activity has a null
                // parent and does nothing, and a non-null parent must be an AccountActivity for
                // the cast.
                AccountActivity parentActivity = (AccountActivity)activity.getParent();
                if(parentActivity != null)
                {
                    parentActivity.switchTab(0);
                }
            } 
        };
        
        if (purchase instanceof PageCreditGoods)
        {
            view.notifyUser("", activity.getString(R.string.purchase_success_format, purchase.getName()), notifyPurchase);
        }
        else if (purchase instanceof PaymentPlanModel)
        {
            // This overload takes no callback, so buying a plan does not switch tabs.
            view.notifyUser(R.string.purchase_title, R.string.purchase_plan_success);
        }
        else
        {
            view.notifyUser("Congrats!", "You've bought an unknown item...", notifyPurchase);
        }
    }
    
    @Override
    public void onBillingSupportReceived(boolean isSupported)
    {   
        Logger.log(Log.INFO, getClass().getSimpleName(), "On Billing Support Receive, isSupported : " + isSupported);
        
        // Only the unsupported case acts; a supported result only logs.
        if(!isSupported)
        {
            if(mActivityMediator != null)
            {
                mActivityMediator.notifyUser(R.string.in_app_billing_not_supported, R.string.generic_billing_unsupported);
            }
            else
            {
                // Falls back to a toast when there is no mediator to show a dialog.
                Toast.makeText(this, R.string.generic_billing_unsupported, Toast.LENGTH_SHORT).show();
            }
            
            if(purchasableContainer != null && mNoDataText != null)
            {
                purchasableContainer.setVisibility(View.GONE);
                mNoDataText.setVisibility(View.VISIBLE);
            }
        }   
    }
    
    @Override
    public void onPurchasablesReceived(Purchasable[] purchasables)
    {
        // A null array is logged as zero items.
        int count = purchasables == null ? 0 : purchasables.length;
        
        Logger.log(Log.INFO, getClass().getSimpleName(), "Number of Purchasables : " + count);
        
        // The previous group is removed first, so an empty or null result leaves the layout empty.
        if(mPurchaseCreditsLayout != null)
        {   
            mPurchaseCreditsLayout.removeAllViews();
        }
        
        if (purchasables == null || purchasables.length == 0)
        {
            return;
        }
        
        // remember the inventory.
        getPresenter().setPurchasableInventory(purchasables);

        // build the radio group
        mRadioCreditBundles = new RadioGroup(this);
        
        // Fills the width; the height follows the buttons it holds.
        mRadioCreditBundles.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // wrap each good in a radio button and add it in.
        for (Purchasable good : purchasables)
        {
            //only show payment plans above the first tier.
            if(!(good instanceof PaymentPlanModel) || ((PaymentPlanModel)good).getTier() > 1)
            {
                // add a radio button for this good
                CreditRadioButton btn = new CreditRadioButton(good);
                // Reached for every item that is not a payment plan and for plans with a tier
                // above 1. For example, plans of tiers 1, 2 and 3 give buttons only for 2 and 3.
                btn.setTextAppearance(PurchaseActivity.this, R.style.BulletText);
                // The label comes from the subclass, for example a name and price.
                btn.setText(getPurchasableDisplayText(good));
                
                //set the height of the button.
                btn.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Utilities.calculatePixelDisplayFactor(PurchaseActivity.this, 56.0)));
                
                // Buttons and rules alternate: button, rule, button, rule, and so on.
                mRadioCreditBundles.addView(btn);
    
                // add a horizontal rule after each radio button
                View bar = new View(PurchaseActivity.this);
                // The rule has a fixed height of 2 pixels and spans the full width.
                bar.setBackgroundResource(R.drawable.horizontal_rule);
                
                //set the height of the line.
                bar.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        2));
                
                // Each kept item adds two children, so the last radio button sits at
                // getChildCount() - 2, which the default check below uses. For example, three
                // items give six children and check index 4.
                mRadioCreditBundles.addView(bar);
            }
        }
        
        // check the last option by default.
        mRadioCreditBundles.check(mRadioCreditBundles.getChildAt(mRadioCreditBundles.getChildCount() - 2).getId());
        
        // hook up our radio group to the view
        mPurchaseCreditsLayout.addView(mRadioCreditBundles);

        // show and enable the buy button, now that an option is checked
        mBuyButton.setVisibility(View.VISIBLE);
        // Subclasses may disable the button in onCreate; it becomes usable here once a default
        // option is checked.
        mBuyButton.setEnabled(true);
        
        // Closes the busy dialog that onCreate opened before the request.
        mActivityMediator.dismissBusyDialog();
    }
    
    protected void onPurchaseButtonClick(Purchasable selected)
    {
        // A protected hook, so subclasses can change what a purchase does.
        getPresenter().purchase(selected);
    }
    
    /**
     * Unwrap parcels.
     *
     * @param parcels the parcels
     * @return the purchasable[]
     */
    private Purchasable[] unwrapParcels(Parcelable[] parcels)
    {
        // Each element is cast back; the array was written by onSaveInstanceState from the
        // presenter's purchasables.
        Purchasable[] purch = new Purchasable[parcels.length];
        for(int i = 0; i < parcels.length; i++)
        {
            purch[i] = (Purchasable)parcels[i];   
        }
        return purch;
    }
    
    /**
     * Gets the presenter.
     *
     * @return the presenter
     */
    protected abstract IPurchasePresenter getPresenter();
    
    /**
     * Gets the purchasable display text needed for the button item.
     *
     * @return the purchasable display text
     */
    protected abstract String getPurchasableDisplayText(Purchasable purchasable);
    
    /**
     * The Class CreditRadioButton.
     */
    class CreditRadioButton extends RadioButton
    {    
        /** The linked purchasable. */
        final Purchasable mGood;
    
        /**
         * Instantiates a new credit radio button.
         *
         * @param good the good
         */
        public CreditRadioButton(Purchasable good)
        {
            // Uses the enclosing activity as its Context, so buttons are created from an activity
            // instance.
            super(PurchaseActivity.this);
            // The item that onBuyClicked passes on to be purchased.
            mGood = good;
        }
        
        /**
         * Gets the purchasable.
         *
         * @return the purchasable
         */
        public Purchasable getPurchasable()
        {
            return mGood;
        }
    }
}
