// Stand-in for com.google.android.gms.maps.model.VisibleRegion of the Google Maps Android API (not served here).
package com.google.android.gms.maps.model;

/**
 * The part of the world the map view shows. The stand-in map never tilts or rotates, so the
 * region is exactly its bounding rectangle.
 */
public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
