// Stand-in for Google Play services' maps model (com.google.android.gms.maps.model.Polygon): the Play
// services host app can't run here. Keeps the area's outline, stroke colour and visibility; nothing
// is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Object> map;
    private final List<LatLng> points;
    private int strokeColor;
    private boolean visible = true;

    /** Not Play services' API: made by GoogleMap.addPolygon, on the map's list of what it shows. */
    public Polygon(PolygonOptions options, List<Object> map) {
        this.map = map;
        points = new ArrayList<>(options.points);
        strokeColor = options.strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
