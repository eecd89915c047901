// Stand-in for Google Play services' maps (com.google.android.gms.maps.CameraUpdateFactory): the Play
// services host app can't run here. Camera moves to a place (zoom kept), a camera position, or the
// bounds with padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(view -> view.move(latLng.latitude, latLng.longitude, view.zoom));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(view -> view.move(position.target.latitude, position.target.longitude, position.zoom));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(view -> view.fit(bounds.southwest.latitude, bounds.southwest.longitude,
                bounds.northeast.latitude, bounds.northeast.longitude, padding));
    }
}
