// Stand-in for the MapQuest Android SDK (com.mapquest.android.maps.BoundingBox), which no registry
// serves: the box around points, by its upper-left (north-west) and lower-right (south-east) corners.
package com.mapquest.android.maps;

import java.util.List;

public class BoundingBox {
    public GeoPoint ul;
    public GeoPoint lr;

    public BoundingBox() {
    }

    private BoundingBox(GeoPoint ul, GeoPoint lr) {
        this.ul = ul;
        this.lr = lr;
    }

    /** The smallest box holding every point; null for no points. */
    public static BoundingBox calculateBoundingBoxGeoPoint(List<GeoPoint> points) {
        if (points == null || points.isEmpty())
            return null;
        double north = -90, south = 90, west = 180, east = -180;
        for (GeoPoint p : points) {
            north = Math.max(north, p.getLatitude());
            south = Math.min(south, p.getLatitude());
            west = Math.min(west, p.getLongitude());
            east = Math.max(east, p.getLongitude());
        }
        return new BoundingBox(new GeoPoint(north, west), new GeoPoint(south, east));
    }
}
