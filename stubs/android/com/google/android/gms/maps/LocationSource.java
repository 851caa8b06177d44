// Stand-in for com.google.android.gms.maps.LocationSource of the Google Maps Android API (not served here).
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Supplies the my-location layer. GoogleMap activates it while my-location is enabled and
 * deactivates it when that ends.
 */
public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
