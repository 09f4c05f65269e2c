/*
 * Hosts the map fragment's view inside a TouchInterceptLayout and, when Google Play services
 * report SUCCESS, passes c() to the activity's initMap. onCreateView returns the wrapper, while
 * getView returns the inner map view. configureMap is a static helper that applies fixed calls and
 * the saved map type to a given c.
 */
package com.alnetra.visionplus2;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.c;
import com.google.android.gms.maps.g;

public class MapViewFragment extends MapFragment {
    public TouchInterceptLayout container;
    public View mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = super.onCreateView(inflater, container, savedInstanceState);
        this.container = new TouchInterceptLayout(getActivity());
        this.container.addView(mapView);

        // Both status codes are only logged; only the Play services result decides whether initMap
        // runs.
        int mapsInitResult = MapsInitializer.initialize(getActivity());
        int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        Log.d("MapFragment", String.format("MapsInitializer: %d; isGooglePlayServicesAvailable: %d", mapsInitResult, playServicesStatus));

        if (playServicesStatus == ConnectionResult.SUCCESS) {
            ((VisionPlusActivity) getActivity()).initMap(c());
        }

        return this.container;
    }

    /**
     * Returns the view from super.onCreateView, not the wrapper placed on screen.
     */
    @Override
    public View getView() {
        return mapView;
    }

    public static MapViewFragment newInstance() {
        return new MapViewFragment();
    }

    /**
     * VisionPlusActivity.settings must be non-null when this is called, since its mapType is read.
     */
    public static void configureMap(c map) {
        map.a(false);

        // The call is skipped when map.d() already equals the configured mapType.
        if (map.d() != VisionPlusActivity.settings.mapType) map.a(VisionPlusActivity.settings.mapType);

        g uiSettings = map.e();
        uiSettings.c(false);
        uiSettings.a(false);
        uiSettings.b(false);
    }
}
