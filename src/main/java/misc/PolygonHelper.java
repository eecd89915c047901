/*
 * Converts lists of map coordinates to and from the encoded polyline text format. Encoding goes
 * through PolyUtil, and decoding is done by hand with five-decimal precision.
 */
package misc;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

public class PolygonHelper {

    public static String endcodePolygon(List<LatLng> poly){
        String encodedPoly = PolyUtil.encode(poly);
        return encodedPoly;
    }

    public static List<LatLng> decodePolygon(String encodedPath) {
        int len = encodedPath.length();

        final List<LatLng> path = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0, lng = 0;

        while (index < len) {
            int result = 0;
            int shift = 0;
            int b;
            do {
                // Each character minus 63 carries five value bits, low bits first. A chunk of 0x20
                // or more means another chunk follows, and a string that ends inside a pair makes
                // charAt throw.
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit is the sign: result 3 gives ~1 = -2, and result 4 gives 2. The values
            // are deltas added to the running totals, so each point is relative to the one before
            // it.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Divides the totals by 1E5, so an accumulated lat of 3850000 becomes 38.5.
            LatLng p = new LatLng( (((double) lat / 1E5)),
                    (((double) lng / 1E5) ));
            path.add(p);
        }

        return path;
    }


}
