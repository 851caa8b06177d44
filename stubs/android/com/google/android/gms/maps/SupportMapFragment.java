// Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps Android API (not served here).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts a GoogleMap model. The view is a blank View, since nothing is drawn. As with a real map
 * fragment, getMap() is null until the fragment has made its view.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mMap == null) {
			// Unlike this, the real getMap() stays null without Google Play services.
			mMap = new GoogleMap();
		}
		return new View(inflater.getContext());
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
