// Stand-in for com.box.onecloud.android.OneCloudData of the Box OneCloud SDK (not served here).
package com.box.onecloud.android;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file the Box app hands over: its name, its MIME type and its content, read from the content
 * or file Uri that came with the request.
 */
public class OneCloudData {

	private final ContentResolver mResolver;
	private final Uri mUri;
	private final String mFileName;
	private final String mMimeType;

	OneCloudData(ContentResolver resolver, Uri uri, String fileName, String mimeType) {
		mResolver = resolver;
		mUri = uri;
		mFileName = fileName;
		mMimeType = mimeType;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getMimeType() {
		return mMimeType;
	}

	/** Opens the content anew on each call; the caller closes it. */
	public InputStream getInputStream() throws IOException {
		return mResolver.openInputStream(mUri);
	}
}
