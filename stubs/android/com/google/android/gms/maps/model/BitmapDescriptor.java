// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps Android API (not served here).
package com.google.android.gms.maps.model;

/**
 * A marker image. The stand-in draws nothing, so it only records the hue of a default marker.
 */
public final class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
