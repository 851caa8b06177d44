/*
 * Answers a one-off location request from cached fixes and, when a listener is set, keeps that
 * listener fed with new fixes. setChangedLocationListener must be called before
 * getLastBestLocation for any updates to be requested. cancel, or onPause, removes them again from
 * every provider at once. The location manager is fetched once in the constructor and used by all
 * calls.
 */
package com.pelrinex.android.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Finds the best last known fix among the location manager's providers and passes later fixes
 * from the enabled providers on to the changed-location listener until cancelled.
 */
public class LastLocationFinder implements ILastLocationFinder {

	private final LocationManager mLocationManager;
	private LocationListener mChangedLocationListener;

	public LastLocationFinder(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Among the fixes newer than minTime the most accurate wins. When there is none, the newest
	 * older fix is returned; null when no provider has a fix. Updates for the changed-location
	 * listener are then requested from every enabled provider with the given minimum time and
	 * distance.
	 */
	@Override
	public Location getLastBestLocation(int minDistance, long minTime) {
		Location bestResult = null;
		// Float.MAX_VALUE means no recent fix has been taken yet; the older-fix branch checks it,
		// so a recent fix is never replaced by an older one.
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;
		// Fixes at or after this instant count as recent; with minTime 60000 and the clock at
		// 1,000,000 ms, fixes from 940,000 ms on are recent.
		long oldestRecentTime = System.currentTimeMillis() - minTime;

		for (String provider : mLocationManager.getAllProviders()) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location == null) {
				continue;
			}

			float accuracy = location.getAccuracy();
			long time = location.getTime();
			if (time >= oldestRecentTime && accuracy < bestAccuracy) {
				bestResult = location;
				bestAccuracy = accuracy;
				bestTime = time;
			} else if (time < oldestRecentTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
				bestResult = location;
				bestTime = time;
			}
		}

		if (mChangedLocationListener != null) {
			for (String provider : mLocationManager.getProviders(true)) {
				// Callbacks arrive on the main looper, whichever thread called this method.
				mLocationManager.requestLocationUpdates(provider, minTime, minDistance, mChangedLocationListener, Looper.getMainLooper());
			}
		}

		return bestResult;
	}

	@Override
	public void cancel() {
		if (mChangedLocationListener != null) {
			// removeUpdates drops the listener from every provider it was registered with.
			mLocationManager.removeUpdates(mChangedLocationListener);
		}
	}

	@Override
	public void setChangedLocationListener(LocationListener changedLocationListener) {
		mChangedLocationListener = changedLocationListener;
	}

	/**
	 * No updates are kept while the activity is paused.
	 */
	public void onPause() {
		cancel();
	}
}
