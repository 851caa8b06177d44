/*
 * Hosts the account screen as a tab activity. It starts with one blank placeholder tab and fetches
 * the user's info. On success it rebuilds the tabs as an account-info tab plus, outside GoPrint
 * builds, a buy-credits tab. The fetched UserModel goes to the info tab as an intent extra, and
 * when tab 0 is current it is also handed straight to the running AccountInfoActivity. A busy
 * dialog covers the fetch, and a failed fetch shows the error and then closes the activity.
 */
package com.pelrinex.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelrinex.android.controls.BreezyHeader;
import com.pelrinex.android.controls.FixedTabHost;
import com.pelrinex.android.util.Constants;
import com.pelrinex.android.util.NavigationListener;
import com.pelrinex.android.util.OnBackButtonPressedListener;
import com.pelrinex.android.util.UiUtils;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.callbacks.VoidOperationCallback;
import com.pelrinex.api.models.UserModel;

import roboguice.activity.RoboTabActivity;

public class AccountActivity extends RoboTabActivity implements
		OnBackButtonPressedListener, TabHost.OnTabChangeListener {

	private ProgressDialog mBusyDialog;
	private String mBusyDialogMessage;
	FixedTabHost mTabHost;
	private static final String TAG_MY_ACCOUNT = "myaccount";
	private static final String TAG_BUY_CREDITS = "buycredits";
	NavigationListener mNavigationListener;
	private int mStartTabIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.myaccount_view_layout);
		// Index of the tab to open once the info arrives. The default of 0 keeps the first tab.
		mStartTabIndex = getIntent().getIntExtra(Constants.EXTRA_TAB, 0);
		mTabHost = (FixedTabHost) getTabHost();
		mTabHost.setup();
		// A placeholder tab with a blank label fills the host until the user info arrives.
		// clearAllTabs in the success callback removes it.
		mTabHost.addTab(mTabHost.newTabSpec("test")
				.setIndicator(createTab(" "))
				.setContent(R.id.testTab));
		((BreezyHeader) findViewById(R.id.breezy_header))
		.setHeader(R.string.view_myaccount_header);
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.vert_rule);

		// Passing true shows the busy dialog for this first fetch.
		refreshUserInfo(true);
	}

	/**
	 * The callbacks are built with MAIN_THREAD dispatch, which is why they touch views and tabs
	 * directly. showDialog controls both showing the dialog and dismissing it on success.
	 */
	protected void refreshUserInfo(boolean showDialog) {
		if (showDialog) {
			showBusyDialog();
		}
		BreezyClient.getInstance().getUserInfo(
				new OperationCallback<UserModel>(OperationCallbackBase.DispatchType.MAIN_THREAD) {

					@Override
					protected void onError(Exception error) {
						// Whichever way the error display ends, both callbacks dismiss the dialog
						// and finish, so a failed fetch always leaves this screen.
						UiUtils.displayError(AccountActivity.this, error,
								new VoidOperationCallback(
										OperationCallbackBase.DispatchType.MAIN_THREAD) {
									@Override
									public void onError(Exception error) {
										dismissBusyDialog();
										finish();
									}

									@Override
									public void onCompleted() {
										dismissBusyDialog();
										finish();
									}

								});
						
					}

					@Override
					protected void onCompleted(UserModel result) {
						if (showDialog) {
							dismissBusyDialog();
						}
						// The selected tab is remembered before the tabs are rebuilt, so a refresh
						// keeps the user on the same tab.
						int oldTab = mTabHost.getCurrentTab();
						mTabHost.clearAllTabs();
						mTabHost.setOnTabChangedListener(null);
						addTab(TAG_MY_ACCOUNT,
								getString(R.string.my_account_tab),
								AccountInfoActivity.class, result,
								AccountInfoActivity.EXTRA_USER_MODEL);
						if (!Constants.isGoPrintBuild()) {
							addTab(TAG_BUY_CREDITS,
									getString(R.string.buy_credits_tab),
									PurchaseCreditsActivity.class);
						}
						
						if (oldTab > 0) {
							mTabHost.setCurrentTab(oldTab);
							
						} else {
							mTabHost.setCurrentTab(oldTab);
							// For tab 0 the info activity is already running after setCurrentTab,
							// so it is taken from the local activity manager and given the result
							// directly. The cast relies on tab 0 being the AccountInfoActivity tab
							// added above.
							AccountInfoActivity infoActivity = (AccountInfoActivity) getLocalActivityManager()
									.getCurrentActivity();
							infoActivity.onUserInfoRetrieved(result);
						}
						
						// The start index from the intent is applied once and then reset to 0, so
						// later refreshes restore oldTab instead. For example, EXTRA_TAB of 1
						// opens buy credits only on the first load.
						if (mStartTabIndex > 0){
							mTabHost.setCurrentTab(mStartTabIndex);
							mStartTabIndex = 0;
						}
						mTabHost.setOnTabChangedListener(AccountActivity.this);
						

					}
				});
	}

	/**
	 * label is the label text itself, not a resource id. Tab activities are started with
	 * FLAG_ACTIVITY_NO_HISTORY.
	 */
	protected <T extends BaseActivity> void addTab(String tag,
			String label, final Class<T> c) {
		View layout = createTab(label);
		TabHost.TabSpec spec = mTabHost
				.newTabSpec(tag)
				.setIndicator(layout)
				.setContent(
						new Intent(this, c)
								.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
		mTabHost.addTab(spec);
	}

	/**
	 * Like the three-argument addTab, but it also puts extra under extraKey in the tab's intent.
	 * This is how the UserModel reaches AccountInfoActivity.
	 */
	protected <T extends BaseActivity> void addTab(String tag,
			String label, final Class<T> c, Parcelable extra, String extraKey) {
		View layout = createTab(label);
		TabHost.TabSpec spec = mTabHost
				.newTabSpec(tag)
				.setIndicator(layout)
				.setContent(
						new Intent(this, c)
						.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).
						putExtra(extraKey, extra));
		mTabHost.addTab(spec);
	}

	
	/**
	 * Inflates the indicator with no parent; the host attaches it when the spec is added.
	 */
	protected View createTab(String label) {
		View v = LayoutInflater.from(this).inflate(R.layout.tabs, null);
		TextView tv = (TextView) v.findViewById(R.id.txtTab);
		tv.setText(label);

		return v;

	}

	@Override
	public void onBackButtonPressed() {
		mNavigationListener.navigateBack();

	}

	@Override
	public void onTabChanged(String tabId) {
		

	}

	public void showBusyDialog(String message) {
		mBusyDialogMessage = message;
		// A single dialog is reused: it is created on the first call, and later calls give it the
		// new message and show it again.
		if (mBusyDialog == null) {
			mBusyDialog = ProgressDialog.show(this, "", mBusyDialogMessage,
					true);
		} else {
			mBusyDialog.setMessage(message);
			mBusyDialog.show();
		}
	}

	// overload of showBusyDialog taking a string resource id
	public void showBusyDialog(int resourceId) {
		Resources resources = getResources();
		showBusyDialog(resources.getString(resourceId));
	}

	public void showBusyDialog() {
		showBusyDialog(R.string.busy_dialog_default_message);
	}

	public void dismissBusyDialog() {
		if (mBusyDialog != null) {
			try {
				// If the dialog's view is no longer attached to a window, dismiss can throw
				// IllegalArgumentException. Swallowing it lets late callbacks finish without
				// crashing.
				mBusyDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// ignore
			}
		}
		mBusyDialogMessage = null;
	}

	/**
	 * Once the tabs are rebuilt, index 0 is My Account and 1, when present, is Buy Credits.
	 */
	public void switchTab(int tab) {
		mTabHost.setCurrentTab(tab);

	}
	
}
