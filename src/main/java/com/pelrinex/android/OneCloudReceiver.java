/*
 * Turns requests from BoxOneCloudReceiver into a print job; every request kind (edit, create,
 * view, launch) takes the same path through InitPrintSelection. cacheFile copies the incoming
 * stream into the app cache directory and builds a PrintContext for it, or shows an error and
 * yields null. A non-null context is then passed to PrintMethodSelectionActivity.
 */
package com.pelrinex.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.box.onecloud.android.BoxOneCloudReceiver;
import com.box.onecloud.android.OneCloudData;
import com.pelrinex.android.util.Logger;
import com.pelrinex.android.util.UiUtils;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.models.PrintContext;

import java.io.File;
import java.io.IOException;

public class OneCloudReceiver extends BoxOneCloudReceiver {

	public static final String TAG = OneCloudReceiver.class.getSimpleName();

	@Override
	public void onEditFileRequested(Context context, OneCloudData oneCloudData) {
		InitPrintSelection(context, oneCloudData);
	}

	@Override
	public void onCreateFileRequested(Context context, OneCloudData oneCloudData) {
		InitPrintSelection(context, oneCloudData);
	}

	@Override
	public void onViewFileRequested(Context context, OneCloudData oneCloudData) {
		InitPrintSelection(context, oneCloudData);
	}

	@Override
	public void onLaunchRequested(Context context, OneCloudData oneCloudData) {
		InitPrintSelection(context, oneCloudData);
	}
	
	private void InitPrintSelection(Context context, OneCloudData onecloudData){
		PrintContext ctx = cacheFile(context, onecloudData);
		// Null means an error was already shown, so nothing opens.
		if (ctx != null) openActivity(context, ctx);
	}
	
	protected void openActivity(Context context, PrintContext ctx){
		Intent intent = new Intent(context, PrintMethodSelectionActivity.class);
		intent.putExtra(PrintContext.EXTRAS_KEY_PARCEL, ctx);
		// The skip-welcome flag is added only when the client is not authenticated.
		if (!BreezyClient.getInstance().isAuthenticated()) {
			intent.putExtra(PrintMethodSelectionActivity.EXTRAS_SKIP_WELCOME_SCREEN, true);
		}
		// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP clears
		// activities above an existing instance in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	private PrintContext cacheFile(Context context, OneCloudData data) {
		PrintContext ctx = new PrintContext();
		if (data == null) {
			raiseEntryError(context, "No data was found while trying to load the requested data");
			ctx = null;
		} else {
			File file = null;
			String fileName = data.getFileName();
			if (fileName != null) {
				// Keeps only the last path component so the file is written directly under the
				// cache directory, e.g. "a/b/report.pdf" becomes "report.pdf".
				fileName = new File(fileName).getName();
			}
			String mimeType = data.getMimeType();
			//make sure box gives us all the details necessary; otherwise we cannot display the file to the user.
			if (Utilities.isNullOrEmpty(fileName) || fileName.equals(".") || fileName.equals("..") || Utilities.isNullOrEmpty(mimeType) || mimeType.equalsIgnoreCase("application/octet-stream") || mimeType.equalsIgnoreCase("*/*")) {
				raiseEntryError(context, context.getString(R.string.error_caching_file_from_box_app));
				ctx = null;
			} else {
				Logger.log(Log.DEBUG, TAG, "Caching file, filename: " + fileName + ", mime type: " + mimeType);
				try {
					file = Utilities.writeStreamToFile(data.getInputStream(), context.getCacheDir(), fileName, mimeType);
				} catch (IOException e) {
					// On failure file stays null, so the null check below yields no context.
					raiseEntryError(context, "An error occurred writing the data to disk.");
				}
				if (file == null) {
					ctx = null;
				} else {
					ctx.setDocumentPath(file.toString());
					ctx.setDocumentName(file.getName());
					ctx.setMimeType(mimeType);
					// Marks the document as a cached copy rather than a user file.
					ctx.setIsCacheFile(true);
				}
			}
		}
		return ctx;
	}
	
	protected void raiseEntryError(Context context, String message){
		// The message is wrapped in an Exception because UiUtils.displayError takes one.
		UiUtils.displayError(context, new Exception(message));
	}
}
