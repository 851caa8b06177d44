// Stand-in for com.google.android.gms.maps.CameraUpdateFactory of the Google Maps Android API (not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Moves the target and keeps the zoom. */
	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int widthPx, int heightPx) {
				return new CameraPosition(latLng, current.zoom);
			}
		};
	}

	public static CameraUpdate newCameraPosition(final CameraPosition camera) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int widthPx, int heightPx) {
				return camera;
			}
		};
	}

	/**
	 * Centres the bounds and takes the largest zoom at which they fit inside the view less
	 * padding px on every side. A single point gets the map's largest zoom.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		// Works from whatever view size apply is given, so it never throws for a map of size 0, as
		// the Maps API does before layout.
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int widthPx, int heightPx) {
				double west = Projection.toWorldX(bounds.southwest.longitude);
				double east = Projection.toWorldX(bounds.northeast.longitude);
				if (east < west) {
					// The bounds cross the 180th meridian.
					east += Projection.TILE_SIZE;
				}
				double north = Projection.toWorldY(bounds.northeast.latitude);
				double south = Projection.toWorldY(bounds.southwest.latitude);
				double zoom = GoogleMap.MAX_ZOOM;
				if (east > west) {
					zoom = Math.min(zoom, log2((widthPx - 2 * padding) / (east - west)));
				}
				if (south > north) {
					zoom = Math.min(zoom, log2((heightPx - 2 * padding) / (south - north)));
				}
				LatLng center = new LatLng(Projection.toLatitude((north + south) / 2),
						Projection.toLongitude((west + east) / 2));
				return new CameraPosition(center, (float) zoom);
			}
		};
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2.0);
	}
}
