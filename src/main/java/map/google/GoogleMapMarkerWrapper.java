/*
 * Adapts a Play services Marker to MapWrapperMarker by passing each call to the wrapped marker.
 * GoogleMapWrapper builds a new wrapper in every listener call, so two wrappers can hold one
 * marker. Callers should use equalsToMarker rather than comparing wrappers.
 */
package map.google;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import map.MapWrapperMarker;

public class GoogleMapMarkerWrapper extends MapWrapperMarker {
    private final Marker marker;

    public GoogleMapMarkerWrapper(Marker marker) {
        this.marker = marker;
    }

    @Override
    public void hideInfoWindow() {
        marker.hideInfoWindow();
    }

    @Override
    public void showInfoWindow() {
        marker.showInfoWindow();
    }

    /** Each listener call wraps the marker anew, so the wrapped markers are compared. */
    @Override
    public boolean equalsToMarker(MapWrapperMarker other) {
        // A marker wrapper from another backend never matches, because the instanceof test fails
        // before the markers are compared.
        return other instanceof GoogleMapMarkerWrapper && marker.equals(((GoogleMapMarkerWrapper) other).marker);
    }

    @Override
    public void remove() {
        marker.remove();
    }

    @Override
    public void setVisible(boolean visible) {
        marker.setVisible(visible);
    }

    @Override
    public void setIcon(Context context, Bitmap icon) {
        // Google Maps takes icons as a BitmapDescriptor, so the bitmap is converted on every call;
        // the context plays no part here.
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
    }

    @Override
    public void setAlpha(float alpha) {
        marker.setAlpha(alpha);
    }

    @Override
    public void setPosition(LatLng latLng) {
        marker.setPosition(latLng);
    }

    @Override
    public LatLng getPosition() {
        return marker.getPosition();
    }
}
