// Stand-in for the dispatch server's geometry: distances, bearings and the encoded-polyline format it sends.
package dispatchstub;

import java.util.List;

/** Spherical-earth helpers on degrees. */
final class Geo {

    static final double EARTH_RADIUS_M = 6371000.0;

    private Geo() {}

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Bearing in whole degrees 0..359, clockwise from north. */
    static int bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360) % 360;
    }

    /** The point {lat, lng} reached from (lat, lng) after northMeters and eastMeters. */
    static double[] offset(double lat, double lng, double northMeters, double eastMeters) {
        double dLat = Math.toDegrees(northMeters / EARTH_RADIUS_M);
        double dLng = Math.toDegrees(eastMeters / (EARTH_RADIUS_M * Math.cos(Math.toRadians(lat))));
        return new double[] {lat + dLat, lng + dLng};
    }

    static int micro(double degrees) {
        return (int) Math.round(degrees * 1e6);
    }

    /** Encodes {lat, lng} points in the 1e-5 encoded-polyline format. */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(sb, lat - prevLat);
            encodeValue(sb, lng - prevLng);
            prevLat = lat;
            prevLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** Even-odd test of (lat, lng) against a ring of {lat, lng} points. */
    static boolean inside(List<double[]> ring, double lat, double lng) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double[] a = ring.get(i), b = ring.get(j);
            if ((a[0] > lat) != (b[0] > lat) && lng < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) in = !in;
        }
        return in;
    }
}
