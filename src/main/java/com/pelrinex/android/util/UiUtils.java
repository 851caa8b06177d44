/*
 * Turns exceptions and string resources into messages for the user and shows them. Every
 * displayError and notifyUser overload resolves its resource ids to strings and ends in the String
 * notifyUser, which picks a toast or an AlertDialog. The promptUser overloads likewise end in a
 * single dialog builder. Callers learn through the callback that the user has answered, so each
 * path completes it when the user presses a button or cancels.
 */
package com.pelrinex.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.pelrinex.android.R;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.VoidOperationCallback;
import com.pelrinex.api.models.BreezyApiException;
import com.pelrinex.api.models.ValidationError;

/**
 * Dialogs shown to the user. Only an Activity can host a dialog, so a notice for any other
 * context is shown as a toast and its callback completes at once; a prompt needs an Activity.
 */
public class UiUtils {

	public static void displayError(Context context, Exception exception) {
		// With no callback, no one is told when the user closes the message.
		displayError(context, exception, null);
	}

	/**
	 * A DisplayableException shows its friendly message, a BreezyApiException its description
	 * followed by its validation errors, one a line, and a plain Exception (which the app raises
	 * only to carry a message for the user, as the entry points do) its message. Anything else, or
	 * one of these with no text, shows the generic unexpected error message.
	 */
	public static void displayError(Context context, Exception exception, VoidOperationCallback callback) {
		String message = null;

		if (exception instanceof DisplayableException) {
			// The text comes from a string resource, so it follows the device language; the
			// exception's own message is not shown.
			message = context.getString(((DisplayableException) exception).getFriendlyMessageId());
		} else if (exception instanceof BreezyApiException) {
			BreezyApiException apiException = (BreezyApiException) exception;
			StringBuilder builder = new StringBuilder();
			if (!Utilities.isNullOrEmpty(apiException.getDescription())) {
				builder.append(apiException.getDescription());
			}
			if (apiException.getValidationErrors() != null) {
				for (ValidationError error : apiException.getValidationErrors()) {
					// A newline goes only between items, so a description with two validation
					// errors gives three lines and no trailing newline.
					if (builder.length() > 0) {
						builder.append("\n");
					}
					builder.append(error.getMessage());
				}
			}
			if (builder.length() > 0) {
				message = builder.toString();
			}
		} else if (exception.getClass() == Exception.class && !Utilities.isNullOrEmpty(exception.getMessage())) {
			message = exception.getMessage();
		}

		if (message == null) {
			message = context.getString(R.string.unexpected_error_message);
		}

		// The title is always the error dialog title, whatever the message came from.
		notifyUser(context, context.getString(R.string.error_dialog_title), message, callback);
	}

	/**
	 * A message without a title and without a callback.
	 */
	public static void notifyUser(Context context, int messageId) {
		notifyUser(context, null, context.getString(messageId), null);
	}

	public static void notifyUser(Context context, int titleId, int messageId, VoidOperationCallback callback) {
		notifyUser(context, context.getString(titleId), context.getString(messageId), callback);
	}

	/**
	 * The callback, when given, completes when the user presses OK or cancels the dialog.
	 */
	public static void notifyUser(Context context, String title, String message, final VoidOperationCallback callback) {
		if (!(context instanceof Activity)) {
			// A toast cannot wait for the user, so the callback completes right after it is shown.
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			if (callback != null) {
				callback.notifyCompleted();
			}
			return;
		}

		// The check above guarantees an Activity here, which the dialog window needs.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.ok_button_title), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.notifyCompleted();
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling, for example with the back button, completes the callback just as
					// OK does.
					@Override
					public void onCancel(DialogInterface dialog) {
						if (callback != null) {
							callback.notifyCompleted();
						}
					}
				})
				.show();
	}

	/**
	 * All four resources are resolved first, so a missing id throws before any dialog appears.
	 */
	public static void promptUser(Context context, int titleId, int messageId, int positiveButtonId, int negativeButtonId, OperationCallback<String> callback) {
		promptUser(context, context.getString(titleId), context.getString(messageId), context.getString(positiveButtonId), context.getString(negativeButtonId), callback);
	}

	/**
	 * Completes with the label of the chosen button, the very String instance passed in, so
	 * callers may compare it by reference. Cancelling counts as choosing the negative button. An
	 * empty label leaves its button out.
	 */
	public static void promptUser(Context context, String title, String message, final String positiveButton, final String negativeButton, final OperationCallback<String> callback) {
		// There is no toast fallback here, and callback must not be null, since every way out of
		// the dialog calls it.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.notifyCompleted(positiveButton);
					}
				})
				.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.notifyCompleted(negativeButton);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.notifyCompleted(negativeButton);
					}
				})
				.show();
	}
}
