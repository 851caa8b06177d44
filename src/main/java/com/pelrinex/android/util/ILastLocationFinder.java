package com.pelrinex.android.util;

import android.location.Location;
import android.location.LocationListener;

/**
 * Get the last location fix, irrespective (almost) of how old it is
 *
 * Kicks off location updates for the given minimum time and distance, and returns the most accurate last result,
 * even if it's older than the length of time given.
 *
 */
public interface ILastLocationFinder {

    /**
     * Get the last location fix, irrespective (almost) of how old it is
     *
     * Kicks off location updates for the given minimum time and distance, and returns the most accurate last result,
     * even if it's older than the length of time given.
     *
     * Use this function for getting a possibly old location fix quickly - where a recent location is not crucial.
     *
     * @param minDistance
     *            Minimum distance before updates are required
     * @param minTime
     *            Minimum time required between location updates
     * @return The most accurate last known location found
     */
    Location getLastBestLocation(int minDistance, long minTime);

    /**
     * Cancel location updates when not required
     */
    void cancel();

    /**
     * Set the listener for listening to new updates.
     * @param changedLocationListener - the new listener.
     */
    void setChangedLocationListener(LocationListener changedLocationListener);
}
