/*
 * Common base for the app's RoboGuice activities. Each subclass supplies its ActivityMediator
 * through createActivityMediator, which onCreate calls right after super. The base then routes
 * header setup, saved state, the global options menu, busy-dialog dismissal and active state
 * through that mediator. getBaseView exposes the mediator as the view presenters talk to.
 */
package com.pelrinex.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelrinex.android.controls.BreezyHeader;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.views.IBaseView;
import com.pelrinex.android.views.IBaseViewMediator;

import roboguice.activity.RoboActivity;

public abstract class BaseActivity extends RoboActivity implements
		IBaseViewMediator {

	protected ActivityMediator mActivityMediator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses must assign mActivityMediator here, because later callbacks dereference it.
		createActivityMediator();
	}

	protected abstract void createActivityMediator();

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after the subclass's setContentView, so the header view already exists
		// if the layout includes one.
		mActivityMediator.setHeader(((BreezyHeader)findViewById(R.id.breezy_header)));
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		mActivityMediator.onSaveInstanceState(state);
		super.onSaveInstanceState(state);
	}

	public void onRestoreInstanceState(Bundle state){
		super.onRestoreInstanceState(state);
		mActivityMediator.onRestoreInstanceState(state);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.global_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		MenuItem aboutItem = menu.findItem(R.id.about);
		if (aboutItem != null){
			aboutItem.setVisible(true);
		}
		if (getString(R.string.environment).equalsIgnoreCase("dev")){
			MenuItem sendLogItem = menu.findItem(R.id.send_logs);
			if (sendLogItem != null){
				sendLogItem.setVisible(true);
			}
		}

		// Wrapped builds hide the logout item.
		if (BreezyApplication.getInstance().isWrapped()) {
			MenuItem logoutItem = menu.findItem(R.id.logout);
			if (logoutItem != null) {
				logoutItem.setVisible(false);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mActivityMediator.onGlobalOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing dismisses any busy dialog and marks the mediator inactive until onResume.
		mActivityMediator.dismissBusyDialog();
		mActivityMediator.setIsActive(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActivityMediator.setIsActive(true);
	}

	@Override
	public IBaseView getBaseView() {
		return mActivityMediator;
	}
	


}
