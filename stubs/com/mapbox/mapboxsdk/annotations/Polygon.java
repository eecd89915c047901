// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.annotations.Polygon): the map renderer
// can't run here. Keeps the area's outline and stroke colour; nothing is drawn.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polygon extends Annotation {
    private final List<LatLng> points;
    private int strokeColor;

    Polygon(List<LatLng> points, int strokeColor) {
        this.points = new ArrayList<>(points);
        this.strokeColor = strokeColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
