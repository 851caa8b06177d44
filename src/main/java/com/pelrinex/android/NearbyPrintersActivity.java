/*
 * Shows a map of print locations around the user and keeps it filled by searching the visible area
 * through BreezyClient. FinderLocationSource feeds fixes from LastLocationFinder to the map, and
 * the first fix pans the camera and starts the first search. A camera change that leaves the zoom
 * below SEARCH_ZOOM_LEVEL schedules an auto zoom-in, and lifting a finger schedules an auto
 * update. Both run on one main-thread Handler and end in updateNearbyPrintersIfNeeded, which
 * searches again only when the view leaves mLastSearchBounds. A non-empty result replaces all
 * markers and is kept in mLocations by marker id, and tapping an info window opens
 * LocationSummaryActivity with that location set on the PrintContext.
 */
package com.pelrinex.android;

import android.content.Intent;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.LastLocationFinder;
import com.pelrinex.android.util.Logger;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.callbacks.VoidOperationCallback;
import com.pelrinex.api.models.Location;
import com.pelrinex.api.models.PrintContext;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.text.MessageFormat;
import java.util.HashMap;

import roboguice.inject.InjectView;

public class NearbyPrintersActivity extends BaseFragmentActivity implements
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

	/**
	 * Milliseconds the camera must stay below search zoom before the zoom-in runs; onCameraChange
	 * reposts it on every change, so only the last change counts.
	 */
	private static final int AUTO_ZOOM_IN_DELAY = 800;

	/**
	 * Limits handed to getLastBestLocation when the map activates its location source; 1 * 60 *
	 * 1000 below is 60,000 ms.
	 */
	private static final int MIN_DISTANCE_METERS = 20;

	private static final long MIN_TIME_MILLIS = 1 * 60 * 1000;

	/**
	 * Initial capacity of mLocations, which is rebuilt for each non-empty search result.
	 */
	private static final int DEAFULT_LOCATIONS_CAPASITY = 10;

	/**
	 * Milliseconds after a finger lifts before the auto update runs; any later touch other than a
	 * lift cancels it.
	 */
	private static final int AUTO_UPDATE_DELAY = 900;

	/**
	 * Below this zoom no search runs, and the auto zoom-in animates to exactly this level.
	 */
	private static final float SEARCH_ZOOM_LEVEL = 12f;

	/**
	 * Bottom offset of the result toast in dp, converted to pixels when the toast is shown.
	 */
	private static final int TOAST_OFFSET_DP = 30;

	private static final String TAG = NearbyPrintersActivity.class
			.getSimpleName();

	/**
	 * Null when setUpMap could not get a map; the activity then finishes after the user is told.
	 */
	private GoogleMap mMap;

	private LocationSource mLocationSource;

	@InjectView(R.id.map_parent)
	private LinearLayout mMapParent;

	private LastLocationFinder mFinder;

	private PrintContext mPrintContext;

	private Location mSelectedLocation;

	/**
	 * Keyed by Marker.getId() so an info window click can find its Location; null until the first
	 * non-empty result.
	 */
	private HashMap<String, Location> mLocations;
	
	/**
	 * Set after results move the camera to fit the markers, so the camera change that follows does
	 * not schedule an auto zoom-in; cleared by the next onCameraChange.
	 */
	private boolean mSkipNextZoom = false;

	private Handler mHandler;

	private Runnable mAutoZoomIn;

	private Runnable mAutoUpdate;

	/**
	 * Visible region of the last search; null before any search or after a failed one, which
	 * forces the next check to search.
	 */
	private LatLngBounds mLastSearchBounds;

	/**
	 * Only one toast is kept so the previous one can be cancelled before a new one is shown.
	 */
	private Toast mCustomToast;

	@Override
	protected void createActivityMediator() {
		mActivityMediator = new ActivityMediator(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printers_map_layout);
		// mFinder must exist before FinderLocationSource is built, because its constructor
		// registers itself on mFinder; setUpMap in turn needs mLocationSource.
		mFinder = new LastLocationFinder(this);
		mLocationSource = new FinderLocationSource();
		setUpMap();
		setUpAutoZoomInAndAutoUpdate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMap != null) {
			mMap.setMyLocationEnabled(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates while the activity is not visible.
		mFinder.onPause();
		if (mMap != null) {
			mMap.setMyLocationEnabled(false);
		}
		if (mCustomToast != null) {
			mCustomToast.cancel();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.mPrintContext = (PrintContext) extras
					.getParcelable(PrintContext.EXTRAS_KEY_PARCEL);
			// The same PrintContext is later passed on with the selected location.
			mActivityMediator.setHeaderText(mPrintContext.getDocumentName());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void setUpMap() {
		// getMap yields null when no map can be made; the user is then told, and the activity
		// finishes whichever way the notice ends.
		mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		if (mMap == null) {
			mActivityMediator.notifyUser(R.string.maps_error,
					R.string.maps_not_supported, new VoidOperationCallback() {

						@Override
						public void onCompleted() {
							NearbyPrintersActivity.this.finish();
						}

						@Override
						public void onError(Exception error) {
							NearbyPrintersActivity.this.finish();
						}
					});
		}else {
			mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
			mMap.setOnInfoWindowClickListener(this);
			mMap.setOnCameraChangeListener(this);
			mMap.setOnMarkerClickListener(this);
			mMap.setLocationSource(mLocationSource);
		}
	}

	private void setUpAutoZoomInAndAutoUpdate() {
		mHandler = new Handler(getMainLooper());
		mAutoZoomIn = new Runnable() {
			
			@Override
			public void run() {
				// Keeps the current target, bearing and tilt and changes only the zoom.
				CameraPosition cam = CameraPosition.builder(mMap.getCameraPosition()).zoom(SEARCH_ZOOM_LEVEL).build();
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cam), new GoogleMap.CancelableCallback() {
					
					@Override
					public void onFinish() {
						// A search only follows a finished zoom; a cancelled one, for example
						// interrupted by the user, does nothing.
						updateNearbyPrintersIfNeeded();
					}
					
					@Override
					public void onCancel() {
					}
				});
			}
		};
		
		mAutoUpdate = new Runnable() {
			
			@Override
			public void run() {
				updateNearbyPrintersIfNeeded();
			}
		};
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Logger.log(Log.DEBUG, TAG, "Event received: "+ev.toString());
		// Any touch other than a lift cancels the pending update and a lift reposts it, so
		// searching waits until the user has stopped panning for 900 ms.
		if (ev.getAction() != MotionEvent.ACTION_UP) {
			mHandler.removeCallbacks(mAutoUpdate);
		}else {
			mHandler.postDelayed(mAutoUpdate, AUTO_UPDATE_DELAY);
		}
		return super.dispatchTouchEvent(ev);
	}

	private void showCustomToast(boolean showProgress,int resultCount){
		// Results may arrive after the activity is no longer active, in which case no toast is
		// shown.
		if (mActivityMediator.getIsActive()) {
			if (mCustomToast != null) {
				mCustomToast.cancel();
			}
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.nearby_printers_toast, (ViewGroup) findViewById(R.id.toast_layout_root));

			TextView text = (TextView) layout.findViewById(R.id.progress_text);
			ProgressBar progress = (ProgressBar) layout.findViewById(R.id.progress);

			if (!showProgress) {
				String resultFormat = getString(R.string.printers_found_format);
				// Fills the count into the resource pattern; the progress spinner is hidden for
				// results.
				text.setText(MessageFormat.format(resultFormat, resultCount));
				progress.setVisibility(View.GONE);
			}else {
				text.setText(R.string.searching_printers);
				progress.setVisibility(View.VISIBLE);
			}

			mCustomToast = new Toast(getApplicationContext());
			mCustomToast.setGravity(Gravity.BOTTOM, 0, Utilities.calculatePixelDisplayFactor(this, TOAST_OFFSET_DP));
			mCustomToast.setDuration(Toast.LENGTH_LONG);
			mCustomToast.setView(layout);
			mCustomToast.show();
		}
	}
	
	/**
	 * Records the searched region first, because getSearchRadius and later containment checks read
	 * mLastSearchBounds.
	 */
	private void getNearbyPrinters(){
		mLastSearchBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
		// Half the distance between the north-east and south-west corners, so a circle around the
		// camera target reaches the corners; corners 10,000 apart give a radius of 5,000.
		float searchRadius = getSearchRadius();
		LatLng target =  mMap.getCameraPosition().target;		
		// The result is dispatched on the main thread because the callback changes the map and
		// shows toasts.
		BreezyClient.getInstance().searchLocations(target.latitude + "", target.longitude + "", searchRadius + "",
				new GetNearbyPrintersCallbackImpl(OperationCallbackBase.DispatchType.MAIN_THREAD));
		// -1 is passed because the count is not shown while searching.
		showCustomToast(true, -1);
	} 
	
	private float getSearchRadius(){
		LatLng northEast = mLastSearchBounds.northeast;
		LatLng southWest = mLastSearchBounds.southwest;
		return Utilities.distanceBetween(northEast.latitude, northEast.longitude, southWest.latitude, southWest.longitude)/2;
	}
	
	private void updateNearbyPrintersIfNeeded(){
		VisibleRegion currentRegion = mMap.getProjection().getVisibleRegion();
		LatLngBounds currentBounds = currentRegion.latLngBounds;
		// No search at wide zoom; the auto zoom-in brings the map to search zoom first.
		if (mMap.getCameraPosition().zoom < SEARCH_ZOOM_LEVEL) {
			return; 
		}
		// Searches only if nothing was searched yet or a corner of the view lies outside the last
		// searched region; zooming in within that region finds both corners inside and sends no
		// request.
		if (mLastSearchBounds == null ||
			(!mLastSearchBounds.contains(currentBounds.northeast) || !mLastSearchBounds.contains(currentBounds.southwest))) {
			getNearbyPrinters();
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Marker ids come from the last non-empty result, where each marker was stored with its
		// Location.
		mSelectedLocation = mLocations.get(marker.getId());
		mPrintContext.setSelectedLocation(mSelectedLocation);
		Intent showLocationDetails = new Intent(this, LocationSummaryActivity.class);
		showLocationDetails.putExtra(PrintContext.EXTRAS_KEY_PARCEL, this.mPrintContext);
		startActivity(showLocationDetails);
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Restarts the delay on every change, so the zoom-in waits until the camera has been still
		// for 800 ms.
		mHandler.removeCallbacks(mAutoZoomIn);
		if (cameraPosition.zoom < SEARCH_ZOOM_LEVEL && !this.mSkipNextZoom) {
			mHandler.postDelayed(mAutoZoomIn, AUTO_ZOOM_IN_DELAY);
		}
		mSkipNextZoom = false;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Cancels pending zoom-in and update so a marker tap does not trigger them; returning
		// false keeps the map's default marker handling, such as showing the info window.
		mHandler.removeCallbacks(mAutoZoomIn);
		mHandler.removeCallbacks(mAutoUpdate);
		return false;
	}
	
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * One view is reused for every marker and redrawn on each call.
		 */
		private final View mWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			//Set view to null to use default info window.
			return null;
		}

		private void render(Marker marker, View view) {
			boolean isFedEx = false;
			// When the title contains this fixed word, a logo badge replaces the title text.
			if (marker.getTitle().contains("FedEx")) {
				isFedEx = true;
			}
			String title = marker.getTitle();
			TextView titleUi = ((TextView) view.findViewById(R.id.title));
			ImageView badge = (ImageView) view.findViewById(R.id.badge);
			if (isFedEx) {
				badge.setImageResource(R.drawable.fedex_full_logo);
				badge.setVisibility(View.VISIBLE);
				titleUi.setVisibility(View.GONE);
			} else {
				badge.setVisibility(View.GONE);
				titleUi.setText(title);
				titleUi.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private class FinderLocationSource implements LocationSource, LocationListener{		
	
		private OnLocationChangedListener mListener;
		/**
		 * True until a fix has moved the camera; if activate finds no location it stays true so a
		 * later activate tries again.
		 */
		private boolean mIsFirstFix;

		public FinderLocationSource() {
			mIsFirstFix = true;
			// Registers for later fixes, which reach the map through onLocationChanged.
			mFinder.setChangedLocationListener(this);
		}

		@Override
		public void activate(OnLocationChangedListener onLocationChangedListener) {
			mListener = onLocationChangedListener;
			android.location.Location location = mFinder.getLastBestLocation(MIN_DISTANCE_METERS, MIN_TIME_MILLIS);
			// The first camera move and search need both a listener and a known last location.
			if (mIsFirstFix && (mListener != null) && (location != null)) {
				mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())), new GoogleMap.CancelableCallback() {
					
					@Override
					public void onFinish() {
						// The search runs on finish and on cancel alike, so an interrupted pan
						// still searches the current view.
						getNearbyPrinters();
					}
					
					@Override
					public void onCancel() {
						getNearbyPrinters();
					}
				});
				// Gives the map the fix so it can show the user's position.
				mListener.onLocationChanged(location);
				mIsFirstFix = false;
			}
		}

		@Override
		public void deactivate() {
			mListener = null;
			// Stops the finder once the map no longer wants locations.
			mFinder.cancel();
		}

		@Override
		public void onLocationChanged(android.location.Location location) {
			// Fixes arriving after deactivate are dropped.
			if (mListener != null) {
				mListener.onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	}
	
	private class GetNearbyPrintersCallbackImpl extends
			OperationCallback<Location[]> {

		public GetNearbyPrintersCallbackImpl(OperationCallbackBase.DispatchType dispatchType) {
			super(dispatchType);
		}

		@Override
		protected void onCompleted(Location[] result) {
			// An empty result leaves the existing markers and mLocations in place; only the toast
			// reports zero.
			if (result.length > 0) {
				mMap.clear();
				// A fresh map is made because clear() removed the markers whose ids the old map
				// held.
				mLocations = new HashMap<String, Location>(DEAFULT_LOCATIONS_CAPASITY);	
				LatLngBounds.Builder boundaries = LatLngBounds.builder();
				for (Location loc : result) {
					LatLng ll = new LatLng(loc.getAddress_latitude(), loc.getAddress_longitude());
					Marker marker = mMap.addMarker(new MarkerOptions().position(ll).title(loc.getName()).snippet(loc.getAddress_line1()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
					mLocations.put(marker.getId(), loc);
					boundaries.include(ll);
				}
				// Fits all markers with 50 px padding; this camera move fires onCameraChange,
				// which mSkipNextZoom stops from scheduling a zoom-in.
				mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundaries.build(), 50));
				mSkipNextZoom = true;
			}
			showCustomToast(false,result.length);
		}

		@Override
		protected void onError(Exception error) {
			// The area was not searched, so the next check searches it again.
			mLastSearchBounds = null;
			// Removes the searching toast before the mediator reports the error.
			if (mCustomToast != null) {
				mCustomToast.cancel();
			}
			mActivityMediator.onError(error);
		}
	}	
}
