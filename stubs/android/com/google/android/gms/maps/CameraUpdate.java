// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps Android API (not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move made by CameraUpdateFactory: given the current camera and the view size it
 * tells where the camera goes.
 */
public abstract class CameraUpdate {

	CameraUpdate() {
	}

	abstract CameraPosition apply(CameraPosition current, int widthPx, int heightPx);
}
