// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps Android API (not served here).
package com.google.android.gms.maps.model;

/**
 * A marker image. The stand-in draws nothing, so it holds nothing.
 */
public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
