// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.annotations.PolylineOptions): the map
// renderer can't run here. A builder of a line's points, in order.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public Polyline getPolyline() {
        return new Polyline(points);
    }
}
