/*
 * Fragment-based counterpart of BaseActivity. Subclasses create the ActivityMediator in
 * createActivityMediator, called from onCreate. The mediator then handles the global options menu
 * and is bound to the header fragment once the layout exists.
 */
package com.pelrinex.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelrinex.android.fragments.HeaderFragment;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.views.IBaseView;
import com.pelrinex.android.views.IBaseViewMediator;

import roboguice.activity.RoboFragmentActivity;

public abstract class BaseFragmentActivity extends RoboFragmentActivity
		implements IBaseViewMediator {

	protected ActivityMediator mActivityMediator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createActivityMediator();
	}

	protected abstract void createActivityMediator();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.global_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mActivityMediator.onGlobalOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The header is the fragment with id header_fragment. It is looked up after onCreate so
		// the subclass's layout has already been inflated.
		mActivityMediator
				.setHeader((HeaderFragment) getSupportFragmentManager()
						.findFragmentById(R.id.header_fragment));
	}

	@Override
	public IBaseView getBaseView() {
		return mActivityMediator;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The null checks let pause and resume run even if no mediator has been created.
		if (mActivityMediator != null){
			mActivityMediator.setIsActive(false);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mActivityMediator != null){
			mActivityMediator.setIsActive(true);
		}
	}	

}
