// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.camera.CameraUpdateFactory): the map
// renderer can't run here. Camera moves to a place (zoom kept), a camera position, or the bounds
// with padding.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(view -> view.move(latLng.getLatitude(), latLng.getLongitude(), view.zoom));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(view -> view.move(position.target.getLatitude(), position.target.getLongitude(), position.zoom));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(view -> view.fit(bounds.getLatSouth(), bounds.getLonWest(), bounds.getLatNorth(), bounds.getLonEast(), padding));
    }
}
