package com.pelrinex.android.views;

import android.content.ComponentName;
import android.content.Intent;

import com.pelrinex.android.controls.BreezyHeader;
import com.pelrinex.android.fragments.HeaderFragment;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.VoidOperationCallback;

/**
 * Provides some base level methods and functionality shared by the views
 */
public interface IBaseView {
	/**
	 * Toast overloads. The variants without a duration leave the display length to the
	 * implementation.
	 */
	public void showToast(int stringResourceId);
	public void showToast(String message);
	public void showToast(int stringResourceId, int duration);
	public void showToast(String message, int duration);
	
	/**
	 * Busy dialog for long-running work. dismissBusyDialog closes it whichever overload opened it.
	 */
	public void showBusyDialog();
	public void showBusyDialog(int stringResourceId);
	public void dismissBusyDialog();
	
	/**
	 * Reports an operation failure to the user.
	 */
	public void onError(Exception ex);

	/**
	 * Notifies the user of an event
	 * 
	 * @param title
	 *            The title of the dialog, should be brief
	 * @param message
	 *            The message, can contain additional details and information
	 * @param callback
	 *            The callback for when the notification is clicked.
	 */
	void notifyUser(String title, String message,
			VoidOperationCallback callback);

	/**
	 * Notifies the user of an event
	 * 
	 * @param stringResourceTitle
	 *            The title of the dialog, should be brief
	 * @param stringResourceMessage
	 *            The message, can contain additional details and information
	 * @param callback
	 *            The callback for when the notification is clicked.
	 */
	void notifyUser(int stringResourceTitle, int stringResourceMessage,
			VoidOperationCallback callback);

	/**
	 * The same as above, without a callback
	 * 
	 * @param stringResourceTitle
	 *            The title of the dialog, should be brief
	 * @param stringResourceMessage
	 *            The message, can contain additional details and information
	 */
	void notifyUser(int stringResourceTitle, int stringResourceMessage);
	
	/**
	 * String-based form of the resource-ID prompt below. The callback receives the user's
	 * response.
	 */
	void promptUser(String title, String message, String yes, String no,
			OperationCallback<String> callback);
	
	/**
	 * Prompts the user with a dialog
	 * @param titleResourceId The title to use, should be short and descriptive
	 * @param messageResourceId The actual message to send to the client
	 * @param positiveButtonResourceId The positive value to use (OK / Yes / whatever)
	 * @param negativeButtonResourceId The negative value to use (Cancel / No / whatever)
	 * @param callback The callback to acknowledge once the client has responded
	 */
	void promptUser(int titleResourceId, int messageResourceId, int positiveButtonResourceId, int negativeButtonResourceId, OperationCallback<String> callback);
	
	/**
	 * Launches an activity
	 * @param intent The Intent to start
	 */
	void startActivity(Intent intent);
	
	/**
	 * Starts a new service with the given intent.
	 * @param intent the intent containing the service information
	 * @return The ComponentName of the new service
	 */
	ComponentName startService(Intent intent);
	
	/**
	 * A header can be set either as a control or as a fragment. The setHeaderText overloads change
	 * its text.
	 */
	void setHeader(BreezyHeader header);
	void setHeader(HeaderFragment headerFragment);
	void setHeaderText(String text);
	void setHeaderText(int resource);
	
	/**
	 * Gets a string resource
	 * @param id The ID of the resource to find
	 * @return The string loaded from the resources file
	 */
	String getStringResource(int id);
	
	/**
	 * Integer counterpart of getStringResource, looked up by resource ID.
	 */
	int getIntResource(int id);
}
