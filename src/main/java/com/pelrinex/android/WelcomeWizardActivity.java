/*
 * Runs a paged welcome wizard: a ViewPager filled by WizardAdapter, a CirclePageIndicator bound to
 * it, and a button that moves to the next page or finishes on the last one. A page-change listener
 * is attached only while the activity is resumed, and it switches the button label between next
 * and done. The current page and the label are saved and restored when the activity is recreated.
 * An options menu is allowed only on page index 1, and its selection, like the install click, is
 * forwarded to the presenter.
 */
package com.pelrinex.android;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.pelrinex.android.presenters.IWelcomeWizardPresenter;
import com.pelrinex.android.presenters.WelcomeWizardPresenter;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.WizardAdapter;
import com.pelrinex.android.views.IWelcomeWizardView;
import com.viewpagerindicator.CirclePageIndicator;

import roboguice.inject.InjectView;

public class WelcomeWizardActivity extends BaseActivity implements IWelcomeWizardView {
	/**
	 * Intent extra key; when the extra is true, onCreate hides the done button.
	 */
	public static final String EXTRAS_FLAG_HIDE_BUTTONS = "com.pelrinex.android.WelcomeWizardActivity.EXTRAS_FLAG_HIDE_BUTTONS";

	/**
	 * Bundle keys for the selected page index and the done button's current label.
	 */
	private static final String KeyStateSelectedIndex = "com.pelrinex.android.WelcomeWizardActivity.KeyStateSelectedIndex";
	private static final String KeyStateButtonText = "com.pelrinex.android.WelcomeWizardActivity.KeyStateButtonText";

	@InjectView (R.id.viewPager) private ViewPager mViewPager;
	@InjectView (R.id.pageIndicator) private CirclePageIndicator pageIndicator;
	@InjectView (R.id.btn_wizard_done) private Button mBtnDone;
	private WizardAdapter mAdapter;
	private IWelcomeWizardPresenter mPresenter;

	@Override
	protected void createActivityMediator()
	{
		mActivityMediator = new ActivityMediator(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.welcome_wizard_activity_layout);

		if (mPresenter == null) {
			mPresenter = new WelcomeWizardPresenter(this);
		}

		mAdapter = new WizardAdapter(this);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(0);
		pageIndicator.setViewPager(mViewPager);

		Intent startIntent = getIntent();
		// The extra defaults to false, so the button stays visible when the intent lacks it.
		if (startIntent.getBooleanExtra(EXTRAS_FLAG_HIDE_BUTTONS, false)) {
			mBtnDone.setVisibility(View.GONE);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt(KeyStateSelectedIndex, mViewPager.getCurrentItem());
		// The label is saved because onRestoreInstanceState runs before onResume attaches the
		// listener, so restoring the page cannot relabel the button by itself.
		state.putCharSequence(KeyStateButtonText, mBtnDone.getText());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Falls back to the first page if the index is absent.
		mViewPager.setCurrentItem(savedInstanceState.getInt(KeyStateSelectedIndex, 0));
		mBtnDone.setText(savedInstanceState.getCharSequence(KeyStateButtonText));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Detached while paused; onResume attaches a fresh listener on each resume.
		pageIndicator.setOnPageChangeListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		pageIndicator.setOnPageChangeListener(new WizardPageChangeListener());
	}

	public void installNowClicked(View v) {
		mPresenter.installNow();
	}

	public void btnDoneClick(View v) {
		// With four pages, items 0 to 2 advance one page and item 3 finishes the activity.
		if (mViewPager.getCurrentItem() < (mAdapter.getCount() - 1)) {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
		} else {
			finish();
		}
	}

	public class WizardPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// The last index is count minus one; with four pages, position 3 shows done and
			// positions 0 to 2 show next.
			if (position == (mAdapter.getCount() - 1)) {
				mBtnDone.setText(R.string.done);
			} else {
				mBtnDone.setText(R.string.btn_next);
			}
		}

	}

	public void btnTryClick(View v) {
		// The menu appears only if onPrepareOptionsMenu allows it, that is on page index 1.
		openOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.share_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Returning false keeps the menu from being shown, so it opens only while page index 1 is
		// current.
		return mViewPager.getCurrentItem() == 1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// The item is not checked, so any menu selection opens the share demo.
		mPresenter.openShareDemo();
		return true;
	}

	@Override
	public AssetManager getAssestManager() {
		// Assets come from the application context rather than this activity.
		return getApplicationContext().getAssets();
	}
}
