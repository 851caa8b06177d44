// Stand-in for com.google.android.gms.maps.model.MarkerOptions of the Google Maps Android API (not served here).
package com.google.android.gms.maps.model;

/**
 * What a new marker looks like and where it stands; the setters return this for chaining. The map
 * draws nothing, so only the title is kept.
 */
public final class MarkerOptions {

	String title;

	public MarkerOptions position(LatLng position) {
		// Drops position, snippet and icon, which the real options keep.
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
