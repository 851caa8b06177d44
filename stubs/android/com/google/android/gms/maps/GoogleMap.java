// Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps Android API (not served here).
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map model that draws nothing. It keeps the camera and the markers for a view of
 * VIEW_WIDTH_PX x VIEW_HEIGHT_PX. Camera animations end on the next turn of the main looper: the
 * camera then moves, the camera-change listener is told and the animation's callback finishes. A
 * new animation started before that cancels the pending one.
 */
public class GoogleMap {

	static final int VIEW_WIDTH_PX = 480;

	static final int VIEW_HEIGHT_PX = 800;

	static final float MIN_ZOOM = 2f;

	static final float MAX_ZOOM = 21f;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);

	private Runnable mPendingAnimation;

	private CancelableCallback mPendingCallback;

	private final List<Marker> mMarkers = new ArrayList<Marker>();

	private int mNextMarkerId;

	private InfoWindowAdapter mInfoWindowAdapter;

	private OnInfoWindowClickListener mOnInfoWindowClickListener;

	private OnCameraChangeListener mOnCameraChangeListener;

	private LocationSource mLocationSource;

	private boolean mMyLocationEnabled;

	/** The my-location layer would draw the fix; this map draws nothing. */
	private final LocationSource.OnLocationChangedListener mMyLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
		}
	};

	GoogleMap() {
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public Projection getProjection() {
		// Always for a 480 x 800 px view, whatever the size of the view that holds the map.
		return new Projection(mCamera, VIEW_WIDTH_PX, VIEW_HEIGHT_PX);
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		cancelPendingAnimation();
		CameraPosition end = update.apply(mCamera, VIEW_WIDTH_PX, VIEW_HEIGHT_PX);
		final CameraPosition clamped = new CameraPosition(end.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, end.zoom)));
		mPendingCallback = callback;
		mPendingAnimation = new Runnable() {
			@Override
			public void run() {
				CancelableCallback finished = mPendingCallback;
				mPendingAnimation = null;
				mPendingCallback = null;
				mCamera = clamped;
				if (mOnCameraChangeListener != null) {
					mOnCameraChangeListener.onCameraChange(mCamera);
				}
				if (finished != null) {
					finished.onFinish();
				}
			}
		};
		mHandler.post(mPendingAnimation);
	}

	private void cancelPendingAnimation() {
		if (mPendingAnimation != null) {
			mHandler.removeCallbacks(mPendingAnimation);
			CancelableCallback cancelled = mPendingCallback;
			mPendingAnimation = null;
			mPendingCallback = null;
			if (cancelled != null) {
				cancelled.onCancel();
			}
		}
	}

	/** Marker ids are "m0", "m1", ... in the order added; clear() does not reuse them. */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + mNextMarkerId++, options);
		mMarkers.add(marker);
		return marker;
	}

	public void clear() {
		mMarkers.clear();
	}

	/** For tests: the markers now on the map, in the order added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
	}

	/**
	 * For tests: opens the marker's info window and taps it. The window comes from the info
	 * window adapter (getInfoWindow, else getInfoContents; null means the default window), then
	 * the info window click listener is called. Call it on the main thread.
	 */
	public void performInfoWindowClick(Marker marker) {
		if (mInfoWindowAdapter != null && mInfoWindowAdapter.getInfoWindow(marker) == null) {
			mInfoWindowAdapter.getInfoContents(marker);
		}
		if (mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	/** Nothing is drawn, so no marker is ever tapped and the listener is not kept. */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	/**
	 * A source set while my-location is enabled replaces the active one: the old one is
	 * deactivated and the new one activated.
	 */
	public void setLocationSource(LocationSource source) {
		if (mMyLocationEnabled && mLocationSource != null) {
			mLocationSource.deactivate();
		}
		// A null source leaves the my-location layer with no source here; the Maps API then falls
		// back to its built-in location provider.
		mLocationSource = source;
		if (mMyLocationEnabled && mLocationSource != null) {
			mLocationSource.activate(mMyLocationListener);
		}
	}

	/** Enabling activates the location source, disabling deactivates it. */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == mMyLocationEnabled) {
			return;
		}
		// No location permission is checked here, whereas the Maps API throws SecurityException
		// when my-location is enabled without one.
		mMyLocationEnabled = enabled;
		if (mLocationSource != null) {
			if (enabled) {
				mLocationSource.activate(mMyLocationListener);
			} else {
				mLocationSource.deactivate();
			}
		}
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}
}
