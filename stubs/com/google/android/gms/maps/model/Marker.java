// Stand-in for Google Play services' maps model (com.google.android.gms.maps.model.Marker): the Play
// services host app can't run here. Keeps the marker's place, icon, opacity, visibility and whether
// its info window shows; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Object> map;
    private LatLng position;
    private BitmapDescriptor icon;
    private float alpha;
    private boolean visible = true;
    private boolean infoWindowShown;

    /** Not Play services' API: made by GoogleMap.addMarker, on the map's list of what it shows. */
    public Marker(MarkerOptions options, List<Object> map) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        alpha = options.alpha;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void showInfoWindow() {
        infoWindowShown = visible;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public void remove() {
        infoWindowShown = false;
        map.remove(this);
    }
}
