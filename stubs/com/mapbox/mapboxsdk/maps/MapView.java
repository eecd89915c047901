// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.maps.MapView): the map renderer can't
// run here. A plain view (mapstub.PlainMapView) that draws nothing: it keeps the camera, reports its
// moves, projects, follows my location, and reports the map loaded once laid out. It needs the
// access token given to Mapbox.getInstance first, and delivers its one MapboxMap on the main looper.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.mapbox.mapboxsdk.Mapbox;

import mapstub.PlainMapView;

public class MapView extends PlainMapView {
    public static final int DID_FINISH_LOADING_MAP = 6;

    public interface OnMapChangedListener {
        void onMapChanged(int change);
    }

    private final MapboxMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Mapbox.getAccessToken() == null)
            throw new IllegalStateException("Mapbox.getInstance(context, accessToken) must come before a MapView");
        map = new MapboxMap(this);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        main.post(() -> callback.onMapReady(map));
    }

    public void addOnMapChangedListener(final OnMapChangedListener listener) {
        whenLoaded(() -> listener.onMapChanged(DID_FINISH_LOADING_MAP));
    }

    // The renderer's lifecycle: nothing to start, stop or save here but my location.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        setMyLocationEnabled(false);
    }
}
