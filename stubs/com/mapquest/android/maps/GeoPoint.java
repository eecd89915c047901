// Stand-in for the MapQuest Android SDK (com.mapquest.android.maps.GeoPoint), which no registry
// serves: a position in degrees, also given in millionths of a degree (E6).
package com.mapquest.android.maps;

public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLatitudeE6() {
        return (int) Math.round(latitude * 1e6);
    }

    public int getLongitudeE6() {
        return (int) Math.round(longitude * 1e6);
    }

}
