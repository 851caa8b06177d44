// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of the Google Maps Android API (not served here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static final float HUE_AZURE = 210.0f;

	private BitmapDescriptorFactory() {
	}

	/**
	 * The default marker pin tinted with the given hue (degrees on the colour wheel).
	 */
	public static BitmapDescriptor defaultMarker(float hue) {
		// Ignores hue; the real factory tints the pin.
		return new BitmapDescriptor();
	}
}
