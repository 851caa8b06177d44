/*
 * Entry screen that sends the user to create an account or log in. Both screens are started for a
 * result, with this activity's own intent extras forwarded. When a child returns
 * AUTHENTICATION_COMPLETED, control goes to print method selection if the original extras say the
 * flow began there, otherwise to HomeActivity, and this screen finishes. When the app is wrapped,
 * the splash layout replaces the choice buttons.
 */
package com.pelrinex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.pelrinex.android.util.ActivityMediator;

public class AuthMethodSelectionActivity extends BaseActivity {

	private static final int CREATE_ACCOUNT_REQUEST_CODE = 1;
	private static final int LOGIN_REQUEST_CODE = 2;
	public static final int AUTHENTICATION_COMPLETED = 3;
	public static final int AUTHENTICATION_INCOMPLETE = 4;
    private boolean mIsAppConnectorWrapped;


	@Override
	protected void createActivityMediator() {
		mActivityMediator = new ActivityMediator(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
            mIsAppConnectorWrapped = BreezyApplication.getInstance().isWrapped();
            if (!mIsAppConnectorWrapped) {
                setContentView(R.layout.auth_method_selection_activity_layout);
            } else {
                setContentView(R.layout.splash_activity_layout);
            }
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	public void onCreateAccountClicked(View v) {
		transition(CreateAccountActivity.class, CREATE_ACCOUNT_REQUEST_CODE);
	}

	public void onLoginClicked(View v) {
		transition(LoginActivity.class, LOGIN_REQUEST_CODE);
	}

	private void transition(Class<?> c, int requestCode) {
		Intent intent = new Intent(this, c);
		// Forwarding the extras lets the create-account and login screens see the same context
		// this screen was started with.
		if (getIntent() != null && getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.view_transition_in_left,
				R.anim.view_transition_out_left);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked and requestCode is ignored, so either child can complete
		// authentication. AUTHENTICATION_INCOMPLETE or any other code leaves this screen open.
		switch (resultCode) {
		case AUTHENTICATION_COMPLETED: {
			// These are this activity's own starting extras, not the returned data, so the origin
			// flag is the one originally passed in.
			Bundle extras = getIntent().getExtras();
			if(extras != null &&
					extras.getBoolean(PrintMethodSelectionActivity.EXTRAS_ORIGINATING_PRINT_METHOD_SELECTION)){
				Intent printMethodSelection = new Intent(this, PrintMethodSelectionActivity.class);
				printMethodSelection.putExtras(extras);
				mActivityMediator.startActivity(printMethodSelection);
			} else {
				mActivityMediator.transitionToActivity(HomeActivity.class);
			}
			finish();

		}

		}

	}

	@Override 
	public boolean onPrepareOptionsMenu (Menu menu){
		// The about item is always shown, while send logs appears only in the dev environment.
		menu.findItem(R.id.about).setVisible(true);
		if (getString(R.string.environment).equalsIgnoreCase("dev")){
			menu.findItem(R.id.send_logs).setVisible(true);
			
		}
		return true;
	}

	@Override
	protected void onPause() {
        super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    private class AppConnectorLoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }
}
