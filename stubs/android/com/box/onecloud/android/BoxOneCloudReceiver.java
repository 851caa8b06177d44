// Stand-in for com.box.onecloud.android.BoxOneCloudReceiver of the Box OneCloud SDK (not served here).
package com.box.onecloud.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the Box app's broadcasts into calls. The intent's action picks the call, its data Uri
 * (content: or file:) is the file's content, and the extras EXTRA_FILE_NAME and EXTRA_MIME_TYPE
 * name it. A request without a data Uri is passed on with null OneCloudData. Other actions are
 * ignored.
 */
public abstract class BoxOneCloudReceiver extends BroadcastReceiver {

	public static final String ACTION_EDIT_FILE = "com.box.onecloud.android.ACTION_EDIT_FILE";

	public static final String ACTION_CREATE_FILE = "com.box.onecloud.android.ACTION_CREATE_FILE";

	public static final String ACTION_VIEW_FILE = "com.box.onecloud.android.ACTION_VIEW_FILE";

	public static final String ACTION_LAUNCH = "com.box.onecloud.android.ACTION_LAUNCH";

	public static final String EXTRA_FILE_NAME = "com.box.onecloud.android.EXTRA_FILE_NAME";

	public static final String EXTRA_MIME_TYPE = "com.box.onecloud.android.EXTRA_MIME_TYPE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_EDIT_FILE.equals(action)) {
			onEditFileRequested(context, readData(context, intent));
		} else if (ACTION_CREATE_FILE.equals(action)) {
			onCreateFileRequested(context, readData(context, intent));
		} else if (ACTION_VIEW_FILE.equals(action)) {
			onViewFileRequested(context, readData(context, intent));
		} else if (ACTION_LAUNCH.equals(action)) {
			onLaunchRequested(context, readData(context, intent));
		}
	}

	private static OneCloudData readData(Context context, Intent intent) {
		if (intent.getData() == null) {
			return null;
		}
		return new OneCloudData(context.getContentResolver(), intent.getData(),
				intent.getStringExtra(EXTRA_FILE_NAME), intent.getStringExtra(EXTRA_MIME_TYPE));
	}

	public abstract void onEditFileRequested(Context context, OneCloudData oneCloudData);

	public abstract void onCreateFileRequested(Context context, OneCloudData oneCloudData);

	public abstract void onViewFileRequested(Context context, OneCloudData oneCloudData);

	public abstract void onLaunchRequested(Context context, OneCloudData oneCloudData);
}
