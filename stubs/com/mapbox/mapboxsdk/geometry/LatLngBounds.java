// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.geometry.LatLngBounds): the map renderer
// can't run here. The box around the points its builder was given.
package com.mapbox.mapboxsdk.geometry;

/**
 * Builder keeps the running min and max of the latitudes and longitudes given. With no point it
 * builds an inverted box (south 90, north -90), where the SDK refuses fewer than two points.
 */
public final class LatLngBounds {
    private final double south;
    private final double west;
    private final double north;
    private final double east;

    private LatLngBounds(double south, double west, double north, double east) {
        this.south = south;
        this.west = west;
        this.north = north;
        this.east = east;
    }

    public double getLatSouth() {
        return south;
    }

    public double getLonWest() {
        return west;
    }

    public double getLatNorth() {
        return north;
    }

    public double getLonEast() {
        return east;
    }

    public static final class Builder {
        private double south = 90;
        private double west = 180;
        private double north = -90;
        private double east = -180;

        public Builder include(LatLng point) {
            south = Math.min(south, point.getLatitude());
            north = Math.max(north, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds(south, west, north, east);
        }
    }
}
