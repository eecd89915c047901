// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.annotations.Polyline): the map renderer
// can't run here. Keeps the line's points and width; nothing is drawn.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends Annotation {
    private final List<LatLng> points;
    private float width = 10;

    Polyline(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
