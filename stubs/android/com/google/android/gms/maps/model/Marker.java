// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps Android API (not served here).
package com.google.android.gms.maps.model;

/**
 * A marker placed on the map by GoogleMap.addMarker, which gives it its id. It keeps the title
 * of the options it was added with.
 */
public final class Marker {

	private final String mId;
	private final String mTitle;

	public Marker(String id, MarkerOptions options) {
		mId = id;
		mTitle = options.title;
	}

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}
}
