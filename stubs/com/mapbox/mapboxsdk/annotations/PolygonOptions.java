// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.annotations.PolygonOptions): the map
// renderer can't run here. A builder of a polygon's outline and stroke colour.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int strokeColor = 0xff000000;

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public Polygon getPolygon() {
        return new Polygon(points, strokeColor);
    }
}
