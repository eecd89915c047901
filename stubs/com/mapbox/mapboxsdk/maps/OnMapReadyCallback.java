// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.maps.OnMapReadyCallback): the map
// renderer can't run here.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
