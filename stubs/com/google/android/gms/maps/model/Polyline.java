// Stand-in for Google Play services' maps model (com.google.android.gms.maps.model.Polyline): the
// Play services host app can't run here. Keeps the line's points and width; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Object> map;
    private final List<LatLng> points;
    private float width = 10;

    /** Not Play services' API: made by GoogleMap.addPolyline, on the map's list of what it shows. */
    public Polyline(PolylineOptions options, List<Object> map) {
        this.map = map;
        points = new ArrayList<>(options.points);
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
