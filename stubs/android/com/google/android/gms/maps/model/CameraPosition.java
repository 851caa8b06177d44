// Stand-in for com.google.android.gms.maps.model.CameraPosition of the Google Maps Android API (not served here).
package com.google.android.gms.maps.model;

/**
 * Where the camera looks (target) and how far it is zoomed in. The stand-in map has no tilt or
 * bearing.
 */
public final class CameraPosition {

	public final LatLng target;

	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		// A null target is kept here; the real constructor throws NullPointerException.
		this.target = target;
		this.zoom = zoom;
	}

	public static Builder builder(CameraPosition camera) {
		return new Builder(camera);
	}

	public static final class Builder {

		private LatLng mTarget;
		private float mZoom;

		public Builder(CameraPosition camera) {
			mTarget = camera.target;
			mZoom = camera.zoom;
		}

		public Builder zoom(float zoom) {
			mZoom = zoom;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(mTarget, mZoom);
		}
	}
}
