// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.annotations.Marker): the map renderer
// can't run here. Keeps the marker's state; nothing is drawn; remove() takes it off its map.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker extends Annotation {
    private LatLng position;
    private Icon icon;
    private boolean infoWindowShown;
    private boolean removed;

    public void showInfoWindow(MapboxMap map, MapView mapView) {
        if (!removed)
            infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public void remove() {
        removed = true;
        infoWindowShown = false;
        super.remove();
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
