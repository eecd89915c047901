// Stand-in for Google Play services' maps model (com.google.android.gms.maps.model.LatLngBounds):
// the Play services host app can't run here. A real value class; longitudes may cross the antimeridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Southwest latitude above northeast latitude is accepted here, unlike Play services, whose
     * constructor throws IllegalArgumentException for it.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && containsLongitude(point.longitude);
    }

    private boolean containsLongitude(double lng) {
        if (southwest.longitude <= northeast.longitude)
            return southwest.longitude <= lng && lng <= northeast.longitude;
        return southwest.longitude <= lng || lng <= northeast.longitude;
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        double east = northeast.longitude;
        if (southwest.longitude > east)
            east += 360.0;
        return new LatLng(lat, (southwest.longitude + east) / 2.0);
    }

    public LatLngBounds including(LatLng point) {
        return new Builder().include(southwest).include(northeast).include(point).build();
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!within(lng)) {
                // widen towards the side that gives the smaller box
                if (((west - lng) + 360.0) % 360.0 < ((lng - east) + 360.0) % 360.0)
                    west = lng;
                else
                    east = lng;
            }
            return this;
        }

        private boolean within(double lng) {
            if (west <= east)
                return west <= lng && lng <= east;
            return west <= lng || lng <= east;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west))
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
