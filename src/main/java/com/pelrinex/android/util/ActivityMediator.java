package com.pelrinex.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelrinex.android.AboutActivity;
import com.pelrinex.android.R;
import com.pelrinex.android.SplashActivity;
import com.pelrinex.android.controls.BreezyHeader;
import com.pelrinex.android.fragments.HeaderFragment;
import com.pelrinex.android.views.IBaseView;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.VoidOperationCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Class is meant to abstract away behaviour common to all activities in order to limit code duplication and enhance
 * code readability.
 * <p/>
 * Each Activity encapsulates its own instance of ActivityMediator, which gives it access to common functionality
 * without restricting the inheritance tree.
 */
public class ActivityMediator implements IBaseView {
	private final static String TAG = ActivityMediator.class.getSimpleName();
	
	private static final String BUSY_DIALOG_VISIBLE_INSTANCE_STATE_KEY = "isBusyDialogVisible";
	private static final String BUSY_DIALOG_MESSAGE_INSTANCE_STATE_KEY = "busyDialogMessage";
	
	private static final String NOTIFY_USER_VISIBLE_INSTANCE_STATE_KEY = "isNotifyUserVisible";
	private static final String NOTIFY_USER_TITLE_INSTANCE_STATE_KEY = "notifyUserTitle";
	private static final String NOTIFY_USER_MESSAGE_INSTANCE_STATE_KEY = "notifyUserMessage";
	
	private static final String DISPLAY_ERROR_VISIBLE_INSTANCE_STATE_KEY = "isDisplayErrorVisible";
	private static final String DISPLAY_ERROR_EXCEPTION_INSTANCE_STATE_KEY = "displayErrorException";

	private Activity mActivity;
	private HeaderFragment mBreezyHeaderFragment;
	private boolean mIsActive;
	private ProgressDialog mBusyDialog;
	private BreezyHeader mBreezyHeader;
	/**
	 * Kept in a field so a replay from checkAndShowPendingNotifications passes the same callback.
	 * It is not written to the Bundle, so it is null after a restore into a new instance.
	 */
	private VoidOperationCallback mNotificationCallback;

	/**
	 * Each flag below records what should be on screen even while the activity is inactive.
	 * checkAndShowPendingNotifications shows it again on activation or after a restore.
	 */
	protected boolean mIsBusyDialogVisible;
	private String mBusyDialogMessage;

	protected boolean mIsNotifyUserVisible;
	private String mNotifyUserTitle;
	private String mNotifyUserMessage;

	protected boolean mIsDisplayErrorVisible;
	protected Exception mDisplayErrorException;

	/**
	 * Creates a new instance.
	 * @param parent The parent activity that this class represents; the parent should be owner of the instance.
	 */
	public ActivityMediator(Activity parent) {
		this.mActivity = parent;
	}
	
	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#setHeader(com.pelrinex.android.controls.BreezyHeader)
	 */
	@Override
	public void setHeader(BreezyHeader header) {
		this.mBreezyHeader = header;
	}
	
	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#setHeader(com.pelrinex.android.fragments.HeaderFragment)
	 */
	@Override
	public void setHeader(HeaderFragment header) {
		this.mBreezyHeaderFragment = header;
	}

	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#setHeaderText(java.lang.String)
	 */
	@Override
	public void setHeaderText(String headerText) {
		if (mBreezyHeader != null) {
			mBreezyHeader.setHeader(headerText);
		}
		
		if (mBreezyHeaderFragment != null) {
			mBreezyHeaderFragment.setHeader(headerText);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#setHeaderText(int)
	 */
	@Override
	public void setHeaderText(int headerTextId) {
		setHeaderText(mActivity.getString(headerTextId));
	}

	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#onError(java.lang.Exception)
	 */
	@Override
	public void onError(Exception e) {
		// The default callback clears the error state when the dialog closes, so the error is not
		// replayed on the next activation.
		this.onError(e,  new VoidOperationCallback() {			
			@Override
			public void onError(Exception error) {
				mIsDisplayErrorVisible = false;
				mDisplayErrorException = null;
			}
			
			@Override
			public void onCompleted() {
				mIsDisplayErrorVisible = false;
				mDisplayErrorException = null;
			}
		});
	}
	
	/**
	 * Displays an error notifying the user of the issue.
	 * @param e 			the exception encountered
	 */
	public void onError(Exception e, VoidOperationCallback callback) {
		// State is recorded before the active check, so an error raised while inactive is shown
		// once the activity becomes active. The flags are reset only through the callback, so one
		// that does not reset them leaves the error pending.
		mDisplayErrorException = e;
		mIsDisplayErrorVisible = true;
		if (this.mIsActive) {
			UiUtils.displayError(mActivity, e, callback);
		}
		
		// Logged whether or not anything was shown. Each replay through
		// checkAndShowPendingNotifications logs it again.
		Logger.logGeneralExceptionOnCrittercism(e);
	}

	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#notifyUser(int, int)
	 */
	@Override
	public void notifyUser(int titleId, int messageId) {
		mNotifyUserTitle = getStringResource(titleId);
		mNotifyUserMessage = getStringResource(messageId);
		notifyUser(mNotifyUserTitle, mNotifyUserMessage, null);
	}
	
	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#notifyUser(int, int, com.pelrinex.api.callbacks.VoidOperationCallback)
	 */
	@Override
	public void notifyUser(int titleId, int messageId, VoidOperationCallback callback) {
		mNotifyUserTitle = getStringResource(titleId);
		mNotifyUserMessage = getStringResource(messageId);
		notifyUser(mNotifyUserTitle, mNotifyUserMessage, callback);
	}

	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#notifyUser(java.lang.String, java.lang.String, com.pelrinex.api.callbacks.VoidOperationCallback)
	 */
	@Override
	public void notifyUser(String title, String message, final VoidOperationCallback callback) {
		mNotifyUserTitle = title;
		mNotifyUserMessage = message;
		// Replaces any earlier pending callback, which is then never invoked from here.
		mNotificationCallback = callback;
		
		if (this.mIsActive) {
			UiUtils.notifyUser(mActivity, mNotifyUserTitle, mNotifyUserMessage, new VoidOperationCallback() {
				@Override
				public void onError(Exception error) {
					mIsNotifyUserVisible = false;
					mNotifyUserTitle = null;
					mNotifyUserMessage = null;
					// Cleared after the call so the caller's callback is not handed on to a later
					// notification.
					if (mNotificationCallback != null) {
						mNotificationCallback.onError(error);
						mNotificationCallback = null;
					}
				}
				
				@Override
				public void onCompleted() {
					mIsNotifyUserVisible = false;
					mNotifyUserTitle = null;
					mNotifyUserMessage = null;
					if (mNotificationCallback != null) {
						mNotificationCallback.onCompleted();
						mNotificationCallback = null;
					}
				}
			});
		}

		// Set even when nothing was shown, so a call made while inactive is replayed on
		// activation.
		mIsNotifyUserVisible = true;
	}

	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#showBusyDialog()
	 */
	@Override
	public void showBusyDialog() {
		showBusyDialog(R.string.busy_dialog_default_message);
	}

	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#showBusyDialog(int)
	 */
	@Override
	public void showBusyDialog(int resourceId) {
		showBusyDialog(mActivity.getResources().getString(resourceId));
	}
	
	private void showBusyDialog(String message) {
		mBusyDialogMessage = message;
		if (this.mIsActive) {
			if (this.mBusyDialog == null) {
				// Created on the first active show and reused after that: indeterminate,
				// cancelable, with an empty title.
				this.mBusyDialog = ProgressDialog.show(mActivity, "", mBusyDialogMessage, true, true);
			} else {
				this.mBusyDialog.setMessage(message);
				this.mBusyDialog.show();
			}
		}
		
		// Recorded even when inactive, so the dialog appears once the activity becomes active.
		this.mIsBusyDialogVisible = true;
	}
	
	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#showToast(java.lang.String)
	 */
	@Override
	public void showToast(String message) {
		showToast(message, Toast.LENGTH_SHORT);
	}

	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#showToast(java.lang.String, int)
	 */
	@Override
	public void showToast(String message, int length) {
		// Toasts are not recorded, so one requested while inactive is dropped.
		if (this.mIsActive) {
			Toast.makeText(mActivity, message, length).show();
		}
	}

	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#showToast(int)
	 */
	@Override
	public void showToast(int messageResourceId) {
		showToast(messageResourceId, Toast.LENGTH_SHORT);
	}

	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#showToast(int, int)
	 */
	@Override
	public void showToast(int messageResourceId, int length) {
		if (this.mIsActive) {
			Toast.makeText(mActivity, messageResourceId, length).show();
		}
	}

	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#dismissBusyDialog()
	 */
	@Override
	public void dismissBusyDialog() {
		if (mBusyDialog != null) {
			// dismiss can throw IllegalArgumentException when the dialog's window is no longer
			// attached, such as after the activity has gone.
			try {
				mBusyDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// dialog could not be dismissed; ignored
			}
		}

		// Cleared even when no dialog exists, which also drops a busy state requested while
		// inactive.
		mIsBusyDialogVisible = false;
		mBusyDialogMessage = null;
	}
	
	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#promptUser(java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.pelrinex.api.callbacks.OperationCallback)
	 */
	@Override
	public void promptUser(String title, String message, String positiveButton, String negativeButton, OperationCallback<String> callback) {
		// Prompts are not recorded. One requested while inactive is dropped and its callback is
		// not invoked from here.
		if (this.mIsActive) {
			UiUtils.promptUser(mActivity, title, message, positiveButton, negativeButton, callback);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#promptUser(int, int, int, int, com.pelrinex.api.callbacks.OperationCallback)
	 */
	@Override
	public void promptUser(int titleId, int messageId, int positiveButtonId, int negativeButtonId, OperationCallback<String> callback) {
		if (this.mIsActive) {
			UiUtils.promptUser(mActivity, titleId, messageId, positiveButtonId, negativeButtonId, callback);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#getStringResource(int)
	 */
	@Override
	public String getStringResource(int resourceId) {
		return mActivity.getResources().getString(resourceId);
	}

	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#getIntResource(int)
	 */
	@Override
	public int getIntResource(int resourceId) {
		return mActivity.getResources().getInteger(resourceId);
	}

	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#startActivity(android.content.Intent)
	 */
	@Override
	public void startActivity(Intent intent) {
		mActivity.startActivity(intent);
		// Every start through here uses the left animation. transitionToActivity then sets its own
		// animation afterwards.
		mActivity.overridePendingTransition(R.anim.view_transition_in_left, R.anim.view_transition_out_left);
	}
	
	/* (non-Javadoc)
	 * @see com.pelrinex.android.views.IBaseView#startService(android.content.Intent)
	 */
	@Override
	public ComponentName startService(Intent intent) {
		return mActivity.startService(intent);
	}
	
	/**
	 * Call to persist data associated to the Activity's lifecycle. Used with
	 * {@link Activity#onSaveInstanceState(Bundle)}.
	 * 
	 * @param state
	 *            the state that the user wishes to save.
	 */
	public void onSaveInstanceState(Bundle state) {
		// Only the data needed to rebuild the dialogs is saved, not the dialogs or callbacks. The
		// exception goes in as a Serializable, which every Exception is.
		state.putBoolean(BUSY_DIALOG_VISIBLE_INSTANCE_STATE_KEY, mIsBusyDialogVisible);
		state.putString(BUSY_DIALOG_MESSAGE_INSTANCE_STATE_KEY, mBusyDialogMessage);
		
		state.putBoolean(NOTIFY_USER_VISIBLE_INSTANCE_STATE_KEY, mIsNotifyUserVisible);
		state.putString(NOTIFY_USER_TITLE_INSTANCE_STATE_KEY, mNotifyUserTitle);
		state.putString(NOTIFY_USER_MESSAGE_INSTANCE_STATE_KEY, mNotifyUserMessage);
		
		state.putBoolean(DISPLAY_ERROR_VISIBLE_INSTANCE_STATE_KEY, mIsDisplayErrorVisible);
		state.putSerializable(DISPLAY_ERROR_EXCEPTION_INSTANCE_STATE_KEY, mDisplayErrorException);
	}
	
	/**
	 * Restores data associated to the Activity's lifecycle. Used with
	 * {@link Activity#onRestoreInstanceState(Bundle)}.
	 *
	 * @param state the state that the user wishes to restore.
	 */
	public void onRestoreInstanceState(Bundle state) {
		// Missing keys read back as false or null, so a Bundle without these entries restores an
		// empty state.
		mIsBusyDialogVisible = state.getBoolean(BUSY_DIALOG_VISIBLE_INSTANCE_STATE_KEY);
		mBusyDialogMessage = state.getString(BUSY_DIALOG_MESSAGE_INSTANCE_STATE_KEY);
		
		mIsNotifyUserVisible = state.getBoolean(NOTIFY_USER_VISIBLE_INSTANCE_STATE_KEY);
		mNotifyUserTitle = state.getString(NOTIFY_USER_TITLE_INSTANCE_STATE_KEY);
		mNotifyUserMessage = state.getString(NOTIFY_USER_MESSAGE_INSTANCE_STATE_KEY);
		
		mIsDisplayErrorVisible = state.getBoolean(DISPLAY_ERROR_VISIBLE_INSTANCE_STATE_KEY);
		mDisplayErrorException = (Exception) state.getSerializable(DISPLAY_ERROR_EXCEPTION_INSTANCE_STATE_KEY);
		
		// Replays right away, but each item is displayed only if the activity is already active.
		// Otherwise it waits for setIsActive(true).
		checkAndShowPendingNotifications();
	}
	
	/**
	 * Performs an intent to the activity represented by activityClassToTransitionTo.
	 * 
	 * @param activityClassToTransitionTo
	 *            - the destination activity.
	 */
	public void transitionToActivity(Class<?> activityClassToTransitionTo) {
		Intent intent = new Intent(mActivity, activityClassToTransitionTo);
		transitionToActivity(intent, false);
	}
	
	/**
	 * Performs an intent to the activity represented by activityClassToTransitionTo, with intent flags.
	 * 
	 * @param activityClassToTransitionTo
	 *            - the destination activity.
	 */
	public void transitionToActivity(Class<?> activityClassToTransitionTo, int flag) {
		Intent intent = new Intent(mActivity, activityClassToTransitionTo);
		intent.setFlags(flag);
		transitionToActivity(intent, false);
	}

	/**
	 * Performs an intent to the activity represented by activityClassToTransitionTo, with extras.
	 * 
	 * @param activityClassToTransitionTo
	 *            - the destination activity.
	 */
	public void transitionToActivity(Class<?> activityClassToTransitionTo, Bundle extras) {
		this.transitionToActivity(activityClassToTransitionTo, extras, false);
	}
	
	/**
	 * Performs an intent to the activity represented by activityClassToTransitionTo, with extras.
	 * 
	 * @param activityClassToTransitionTo
	 *            - the destination activity.
	 */
	public void transitionToActivity(Class<?> activityClassToTransitionTo, 
										Bundle extras, 
										boolean reverseAnimations) {
		Intent intent = new Intent(mActivity, activityClassToTransitionTo);
		intent.putExtras(extras);
		
		transitionToActivity(intent, reverseAnimations);
	}

	/**
	 * Starts the given intent and applies the transition animation.
	 * 
	 * @param intent
	 *            - containing information about source and target activities.
	 * @param reverseAnimations
	 * 			  - false uses the left transition animations, true uses the right (reverse) ones.
	 */
	public void transitionToActivity(Intent intent, boolean reverseAnimations) {
		startActivity(intent);
		
		// The later overridePendingTransition takes effect, so this replaces the left animation
		// set in startActivity.
		if (!reverseAnimations) {
			mActivity.overridePendingTransition(R.anim.view_transition_in_left, R.anim.view_transition_out_left);
		} else {
			mActivity.overridePendingTransition(R.anim.view_transition_in_right, R.anim.view_transition_out_right);
		}
	}
	
	/**
	 * Handles the options of the global menu (logout, about, send logs).
	 * @param item the {@link MenuItem} that the user selected.
	 * @return true if the menu item was handled, false otherwise.
	 */
	public boolean onGlobalOptionsItemSelected(MenuItem item) {		
		// Unknown ids return false so the caller can pass the item on to other handling.
		switch (item.getItemId()) {
			case R.id.logout:
				logout();
				break;
				
			case R.id.about:
				// about is not available when offline, so check network availability any time it's clicked. 
				if(NetworkMonitor.getIsNetworkAvailable()){
					transitionToActivity(AboutActivity.class);
				} else {
					UiUtils.notifyUser(mActivity, R.string.offline_feature_not_available_message);
				}
				break;
				
			case R.id.send_logs:
				collectAndSendLogs();
				break;
	
			default: 
				return false;
		}
		
		return true;
	}
	
	/**
	 * Clears web view data and cookies, logs out of the client and returns to the splash screen.
	 */
	public void logout() {
		// A throwaway WebView is created only to reach the cache, form data, SSL choices and
		// history it clears.
		WebView web = new WebView(mActivity);
		web.clearCache(true);
		web.clearFormData();
		web.clearSslPreferences();
		web.clearHistory();
		web.clearMatches();
		web.destroy();
		// A cookie failure is logged and does not stop the rest of the logout.
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			cookieManager.removeExpiredCookie();
			cookieManager.removeAllCookie();
		} catch (IllegalStateException ise) {
			Log.e(TAG, "Cookie was not created: ", ise);
		}

		BreezyClient.getInstance().logout();
		// Finishing before the splash transition keeps this activity off the back stack.
		mActivity.finish();
		transitionToActivity(SplashActivity.class);
	}
	
	/**
	 * Pulls the logcat from the device, sends it to crittercism.
	 */
	private void collectAndSendLogs() {
    	Process process = null;
    	try {

    		// -d dumps the current buffer and exits, so the read loop ends at end of stream.
    		process = Runtime.getRuntime().exec("logcat -d");
    		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    		StringBuilder log = new StringBuilder();
    		
    		String line;
    		while ((line = bufferedReader.readLine()) != null) {
    			// readLine strips line breaks and none are added back, so the lines are sent run
    			// together.
    			log.append(line);
    		}

    		// The exception is only a carrier for the log text.
    		Logger.logDataOnCrittercism(new Exception("Extra Log Data") , log.toString());
    	} catch (IOException e) {
    		Logger.log(Log.ERROR, "BreezyReadLogs", "error reading logs");
    	} finally {
    		// Destroying the process also closes the stream that the reader reads.
    		if (process != null) {
    			process.destroy();
    		}
    	}
    }	
	
	/**
	 * Shows again any busy dialog, notification or error that was recorded as visible. 
	 */
	private void checkAndShowPendingNotifications() {
		// Replay order is busy dialog, then notification, then error.
		if (this.mIsBusyDialogVisible) {
			showBusyDialog(mBusyDialogMessage);
		}
		
		if (this.mIsNotifyUserVisible) {
			notifyUser(mNotifyUserTitle, mNotifyUserMessage, this.mNotificationCallback);
		}
		
		if (this.mIsDisplayErrorVisible) {
			// Replays through the one-argument onError, so its default callback replaces any
			// callback given originally.
			onError(mDisplayErrorException);
		}
	}
	
	/**
	 * Sets whether the activity is active; when it becomes active, pending notifications are shown.
	 */
	public void setIsActive(boolean isActive) {
		this.mIsActive = isActive;
		if (this.mIsActive) {
			// Every call with true replays, even when the activity was already active.
			checkAndShowPendingNotifications();
		}
	}

	/**
	 * @return whether the activity is active.
	 */
	public boolean getIsActive() {
		return this.mIsActive;
	}
}
