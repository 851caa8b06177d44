// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps Android API (not served here).
package com.google.android.gms.maps.model;

/**
 * A marker placed on the map by GoogleMap.addMarker, which gives it its id. It keeps the values
 * of the options it was added with.
 */
public final class Marker {

	private final String mId;
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;

	public Marker(String id, MarkerOptions options) {
		mId = id;
		mPosition = options.position;
		mTitle = options.title;
		mSnippet = options.snippet;
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
