// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.annotations.Marker): the map renderer
// can't run here. Keeps the marker's place, icon and anchor; its info window is shown and hidden by
// the map's view (mapstub.PlainMapView); nothing is drawn; remove() takes it off its map.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.RectF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import mapstub.PlainMapView;

public class Marker extends Annotation implements PlainMapView.Pin {
    private LatLng position;
    private Icon icon;
    float anchorU = 0.5f;
    float anchorV = 1f;
    private MapView mapView;
    private boolean removed;

    public void showInfoWindow(MapboxMap map, MapView mapView) {
        if (removed)
            return;
        this.mapView = mapView;
        mapView.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (mapView != null)
            mapView.hideInfoWindow(this);
    }

    public void remove() {
        removed = true;
        hideInfoWindow();
        super.remove();
    }

    /** Not the SDK's API: where the icon stands on the map's view, its anchor on the marker's place. */
    @Override
    public RectF iconOn(PlainMapView view) {
        return view.icon(position.getLatitude(), position.getLongitude(), icon == null ? null : icon.bitmap, anchorU, anchorV);
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
