// Stand-in for com.google.android.gms.maps.model.LatLngBounds of the Google Maps Android API (not served here).
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle. When southwest.longitude is greater than northeast.longitude
 * the rectangle crosses the 180th meridian.
 */
public final class LatLngBounds {

	public final LatLng southwest;

	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		// No latitude order check here; the real constructor throws IllegalArgumentException when
		// southwest.latitude exceeds northeast.latitude.
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	public boolean contains(LatLng point) {
		return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
				&& containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
	}

	private static boolean containsLongitude(double west, double east, double longitude) {
		if (west <= east) {
			return west <= longitude && longitude <= east;
		}
		return longitude >= west || longitude <= east;
	}

	/**
	 * Grows to the smallest rectangle holding every included point; a longitude outside the
	 * current span extends the side that adds the fewer degrees.
	 */
	public static final class Builder {

		private double mSouth = Double.POSITIVE_INFINITY;
		private double mNorth = Double.NEGATIVE_INFINITY;
		private double mWest = Double.NaN;
		private double mEast = Double.NaN;

		public Builder include(LatLng point) {
			mSouth = Math.min(mSouth, point.latitude);
			mNorth = Math.max(mNorth, point.latitude);
			double longitude = point.longitude;
			if (Double.isNaN(mWest)) {
				mWest = longitude;
				mEast = longitude;
			} else if (!containsLongitude(mWest, mEast, longitude)) {
				double growWest = ((mWest - longitude) % 360.0 + 360.0) % 360.0;
				double growEast = ((longitude - mEast) % 360.0 + 360.0) % 360.0;
				if (growWest < growEast) {
					mWest = longitude;
				} else {
					mEast = longitude;
				}
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(mWest)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}
	}
}
