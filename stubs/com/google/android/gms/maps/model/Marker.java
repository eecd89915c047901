// Stand-in for Google Play services' maps model (com.google.android.gms.maps.model.Marker): the Play
// services host app can't run here. Keeps the marker's place, icon, anchor, opacity and visibility;
// its info window is shown and hidden by the map's view (mapstub.PlainMapView); nothing is drawn.
package com.google.android.gms.maps.model;

import android.graphics.RectF;

import java.util.List;

import mapstub.PlainMapView;

public final class Marker implements PlainMapView.Pin {
    private final List<Object> map;
    private final PlainMapView view;
    private LatLng position;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private float alpha;
    private boolean visible = true;

    /** Not Play services' API: made by GoogleMap.addMarker, on the map's list of what it shows and its view. */
    public Marker(MarkerOptions options, List<Object> map, PlainMapView view) {
        this.map = map;
        this.view = view;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        alpha = options.alpha;
    }

    /** Not Play services' API: where the icon stands on the map's view, its anchor on the marker's place; null while hidden. */
    @Override
    public RectF iconOn(PlainMapView view) {
        return visible ? view.icon(position.latitude, position.longitude, icon == null ? null : icon.bitmap, anchorU, anchorV) : null;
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
        if (visible)
            view.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        view.hideInfoWindow(this);
    }

    public void remove() {
        hideInfoWindow();
        map.remove(this);
    }
}
