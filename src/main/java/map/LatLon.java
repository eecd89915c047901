package map;

/**
 * A latitude/longitude pair in degrees, as the custom map reports screen points.
 */
public class LatLon {
    private final double latitude;
    private final double longitude;

    public LatLon(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
