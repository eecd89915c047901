package map;

/**
 * Web-Mercator tile arithmetic (256 px tiles, z/x/y numbering from the north-west corner) and
 * distances on the sphere.
 */
public class MapUtils {
    private static final double EARTH_RADIUS = 6371000; // in m

    /**
     * Fractional tile column of the longitude at the zoom; times 256 gives the map pixel.
     */
    public static double getTileNumberX(int zoom, double lng) {
        return (lng + 180.0) / 360.0 * (1L << zoom);
    }

    /**
     * Fractional tile row of the latitude at the zoom; rows grow southward.
     */
    public static double getTileNumberY(int zoom, double lat) {
        double latRad = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * (1L << zoom);
    }

    /**
     * Longitude of the west edge of tile column x (also takes fractional columns through the
     * double overload).
     */
    public static double getLongitudeFromTile(int z, int x) {
        return getLongitudeFromTile(z, (double) x);
    }

    public static double getLongitudeFromTile(int z, double x) {
        return x / (1L << z) * 360.0 - 180.0;
    }

    /**
     * Latitude of the north edge of tile row y.
     */
    public static double getLatitudeFromTile(int z, int y) {
        return getLatitudeFromTile(z, (double) y);
    }

    public static double getLatitudeFromTile(int z, double y) {
        double n = Math.PI - 2.0 * Math.PI * y / (1L << z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /**
     * Great-circle (haversine) distance in metres.
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
