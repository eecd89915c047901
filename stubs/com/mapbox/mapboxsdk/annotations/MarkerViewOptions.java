// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.annotations.MarkerViewOptions): the
// map renderer can't run here. A builder of a marker's settings.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerViewOptions {
    private LatLng position;
    private Icon icon;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private float alpha = 1f;
    private float rotation;
    private String title;
    private String snippet;

    public MarkerViewOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerViewOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public MarkerViewOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerViewOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerViewOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerViewOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerViewOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** The marker these options make, at its place with its icon, anchor and opacity. */
    public MarkerView getMarker() {
        MarkerView marker = new MarkerView();
        marker.setPosition(position);
        marker.setIcon(icon);
        marker.anchorU = anchorU;
        marker.anchorV = anchorV;
        marker.setAlpha(alpha);
        return marker;
    }
}
