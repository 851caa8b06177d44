// Stand-in for com.google.android.gms.maps.Projection of the Google Maps Android API (not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A snapshot of what a view of the given pixel size shows for one camera position, in Web
 * Mercator with 256 px tiles: at zoom z the world is 256 * 2^z px wide. The static helpers work
 * in "world" units, the pixel coordinates at zoom 0 (0..256, x east, y south).
 */
public final class Projection {

	static final double TILE_SIZE = 256.0;

	/** The latitude where Web Mercator's square world ends. */
	static final double MAX_LATITUDE = 85.05112877980659;

	private final CameraPosition mCamera;
	private final int mWidthPx;
	private final int mHeightPx;

	Projection(CameraPosition camera, int widthPx, int heightPx) {
		mCamera = camera;
		mWidthPx = widthPx;
		mHeightPx = heightPx;
	}

	/**
	 * The rectangle around the camera target that the view covers. North and south stop at the
	 * edges of the world; a view wider than the world covers every longitude.
	 */
	public VisibleRegion getVisibleRegion() {
		// Uses only the camera's target and zoom; the Maps API's region also follows bearing and
		// tilt, which can make it a trapezoid.
		double scale = Math.pow(2.0, mCamera.zoom);
		double centerX = toWorldX(mCamera.target.longitude);
		double centerY = toWorldY(mCamera.target.latitude);
		double halfWidth = mWidthPx / 2.0 / scale;
		double halfHeight = mHeightPx / 2.0 / scale;
		double north = toLatitude(Math.max(0.0, centerY - halfHeight));
		double south = toLatitude(Math.min(TILE_SIZE, centerY + halfHeight));
		double west;
		double east;
		if (2 * halfWidth >= TILE_SIZE) {
			west = -180.0;
			east = Math.nextDown(180.0);
		} else {
			west = toLongitude(centerX - halfWidth);
			east = toLongitude(centerX + halfWidth);
		}
		return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
	}

	static double toWorldX(double longitude) {
		return (longitude + 180.0) / 360.0 * TILE_SIZE;
	}

	static double toWorldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE;
	}

	/** May lie outside [-180, 180); LatLng wraps it. */
	static double toLongitude(double worldX) {
		return worldX / TILE_SIZE * 360.0 - 180.0;
	}

	static double toLatitude(double worldY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / TILE_SIZE))));
	}
}
