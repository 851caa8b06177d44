// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services (not served here).
package com.google.android.gms.common;

import android.content.Context;

/**
 * Google Play services is absent wherever this stand-in is used.
 */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * The licence text of the open source software in Google Play services, or null when Play
	 * services is not installed, as it is not here.
	 */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		// Always null, even where Play services is installed; the real method returns the text
		// then.
		return null;
	}
}
