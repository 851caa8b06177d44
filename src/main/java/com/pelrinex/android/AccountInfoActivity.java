/*
 * Shows and edits the user's account details through a presenter. onResume asks the presenter for
 * fresh info, which comes back through onUserInfoRetrieved. Save builds a UserInfoRequest for the
 * presenter, and the result arrives in onSaveComplete. The presenter object is kept across
 * configuration changes and pointed at the new view. User info can also arrive up front as an
 * intent extra or from saved state, so the form fills before the reply. GoPrint builds hide the
 * plan and fax-pages rows and show their own header.
 */
package com.pelrinex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrinex.android.controls.BreezyHeader;
import com.pelrinex.android.mdm.AppConnectConfigService;
import com.pelrinex.android.presenters.AccountInfoPresenter;
import com.pelrinex.android.presenters.IAccountInfoPresenter;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.Constants;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.android.views.IAccountInfoView;
import com.pelrinex.api.models.UserInfoRequest;
import com.pelrinex.api.models.UserModel;

import roboguice.inject.InjectView;

public class AccountInfoActivity extends BaseActivity implements
		IAccountInfoView {

	private static final String PAYMENT_PLAN_LABEL = "lbl_payment_plan";
	private static final String CREDITS_LABEL = "lbl_credits";
	/**
	 * Key for the UserModel, both in the starting intent and in saved instance state.
	 */
	public static String EXTRA_USER_MODEL = "com.pelrinex.android.AccountInfoActivity.EXTRA_USER_MODEL";

	@InjectView(R.id.account_info_txt_first_name)
	private EditText mFirstName;

	@InjectView(R.id.account_info_txt_last_name)
	private EditText mLastName;

	@InjectView(R.id.account_info_txt_email)
	private EditText mEmail;

	@InjectView(R.id.account_info_txt_password)
	private EditText mPassword;

	@InjectView(R.id.account_info_txt_password_confirm)
	private EditText mConfirmPassword;

	@InjectView(R.id.lbl_payment_plan)
	private TextView mPaymentPlan;

	@InjectView(R.id.lbl_credits)
	private TextView mCredits;

	@InjectView(R.id.additional_breezy_header)
	private BreezyHeader mHeader;

	@InjectView(R.id.fax_pages)
	private LinearLayout mFaxPagesLayout;

	@InjectView(R.id.payment_plan)
	private LinearLayout mPaymentPlanLayout;
	
	@InjectView(R.id.mdm_group_text)
	private TextView mMDMGroup;
	
	@InjectView(R.id.mdm_group_text_label)
	private TextView mMDMGroupLabel;

	private UserModel mUserInfo;

	private IAccountInfoPresenter mPresenter;

	@Override
	protected void createActivityMediator() {
		mActivityMediator = new ActivityMediator(this);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountinfo_fragment_layout);
		if (Constants.isGoPrintBuild()) {
			mPaymentPlanLayout.setVisibility(View.GONE);
			mFaxPagesLayout.setVisibility(View.GONE);
			mHeader.setHeader(R.string.view_myaccount_header);
		} else {
			mHeader.setVisibility(View.GONE);
		}

		// After a configuration change, the object retained by the previous instance is reused as
		// the presenter and pointed at this view, so its state carries over. Otherwise a new
		// presenter is created.
		if ((mPresenter = (IAccountInfoPresenter) getLastNonConfigurationInstance()) == null) {
			mPresenter = new AccountInfoPresenter(this);
		} else {
			mPresenter.setView(this);
		}
		mUserInfo = (UserModel) getIntent().getParcelableExtra(
				EXTRA_USER_MODEL);
		// The intent extra takes priority, and saved state is read only when the intent carries no
		// user.
		if (mUserInfo == null) {
			if (savedInstanceState != null) {
				mUserInfo = (UserModel) savedInstanceState
						.getParcelable(EXTRA_USER_MODEL);
				if (mUserInfo != null) {
					onUserInfoRetrieved(mUserInfo);
				}
			}

		} else {
			onUserInfoRetrieved(mUserInfo);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume fetches again and shows "Retrieving" in the credits field until the reply.
		// The busy dialog appears only when no user info is on screen yet.
		mCredits.setText("Retrieving");
		mPresenter.requestGetUserInfo();
		if (mUserInfo == null)
			mActivityMediator.showBusyDialog();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Label texts are saved only outside GoPrint builds, where those rows are visible.
		// onRestoreInstanceState puts them back only when both keys are present.
		if (mPaymentPlan != null  && mCredits != null && !Constants.isGoPrintBuild()) {
			outState.putString(PAYMENT_PLAN_LABEL, mPaymentPlan.getText().toString());
			outState.putString(CREDITS_LABEL, mCredits.getText().toString());
		}
		if (mUserInfo != null) {
			outState.putParcelable(EXTRA_USER_MODEL, mUserInfo);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		if (state != null && state.containsKey(PAYMENT_PLAN_LABEL) && state.containsKey(CREDITS_LABEL)) {
			mPaymentPlan.setText(state.getString(PAYMENT_PLAN_LABEL));
			mCredits.setText(state.getString(CREDITS_LABEL));
		}

	}

	@Override
	public void onUserInfoRetrieved(UserModel userInfo) {
		// Clears the busy dialog shown by onResume. The password fields are not touched, and
		// getPaymentPlan() is dereferenced without a check, so it must be non-null.
		mActivityMediator.dismissBusyDialog();
		mUserInfo = userInfo;
		mFirstName.setText(userInfo.getFirstname());
		mLastName.setText(userInfo.getLastname());
		mEmail.setText(userInfo.getEmail());
		mPaymentPlan.setText(userInfo.getPaymentPlan().getName());
		mCredits.setText("" + userInfo.getPageCredits());
		// The MDM group appears only when the app runs wrapped. If the stored group is null or
		// empty, the field keeps its existing text.
		if (BreezyApplication.getInstance().isWrapped()){
			String mdmGroupText = getMdmGroup();
			if (!Utilities.isNullOrEmpty(mdmGroupText)){
				mMDMGroup.setText(mdmGroupText);
			}
		} else {
			mMDMGroup.setVisibility(View.GONE);
			mMDMGroupLabel.setVisibility(View.GONE);
		}

	}

	/**
	 * Reads the group stored under AppConnectConfigService's private preferences name. If nothing
	 * is stored it returns an empty string.
	 */
	protected String getMdmGroup() {
		SharedPreferences settings = getSharedPreferences(AppConnectConfigService.MOBILE_IRON_CONFIG_DATA_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		return settings.getString(AppConnectConfigService.MDM_GROUP_KEY, "");
	}

	@Override
	public void onSaveComplete() {
		mActivityMediator.dismissBusyDialog();
		mActivityMediator.notifyUser(R.string.generic_dialog_success,
				R.string.view_accountinfo_dialog_savesuccess);
	}

	public void onSaveClicked(View v) {
		UserInfoRequest user = new UserInfoRequest();
		user.setFirstname(mFirstName.getText().toString());
		user.setLastname(mLastName.getText().toString());
		user.setEmail(mEmail.getText().toString());
		String txtPassword = mPassword.getText().toString();
		String txtConfirmPassword = mConfirmPassword.getText().toString();
		// The password is optional, and an empty field leaves it unset in the request. A non-empty
		// one must equal the confirmation, or the save stops with a message before any busy dialog
		// is shown.
		if (!TextUtils.isEmpty(txtPassword)) {
			if (!txtPassword.equals(txtConfirmPassword)) {
				mActivityMediator.notifyUser(R.string.error_dialog_title,
						R.string.passwords_do_not_match_message);
				return;
			}
			user.setPassword(txtPassword);
		}

		mActivityMediator.showBusyDialog();
		mPresenter.save(user);

	}

	public void onPaymentPlanClicked(View v) {
		mActivityMediator.transitionToActivity(UpgradeActivity.class);
	}

	public void onLogoutClicked(View v) {
		mActivityMediator.logout();

	}

}
