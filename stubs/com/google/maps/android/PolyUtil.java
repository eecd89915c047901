// Stand-in for the maps utility library's com.google.maps.android.PolyUtil: the encoded-polyline
// format (each coordinate rounded to 1e-5 degrees, stored as the difference from the previous
// point, zig-zag signed, written in 5-bit groups low group first, each group + 63, a set 0x20 bit
// meaning another group follows), encoded and decoded for real.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolyUtil {
    private PolyUtil() {
    }

    public static String encode(List<LatLng> path) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (LatLng point : path) {
            long lat = Math.round(point.latitude * 1e5);
            long lng = Math.round(point.longitude * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long delta, StringBuilder out) {
        long value = delta < 0 ? ~(delta << 1) : delta << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }

    public static List<LatLng> decode(String encoded) {
        List<LatLng> path = new ArrayList<>();
        int[] index = {0};
        long lat = 0;
        long lng = 0;
        while (index[0] < encoded.length()) {
            lat += decodeValue(encoded, index);
            lng += decodeValue(encoded, index);
            path.add(new LatLng(lat * 1e-5, lng * 1e-5));
        }
        return path;
    }

    private static long decodeValue(String encoded, int[] index) {
        long result = 0;
        int shift = 0;
        int b;
        do {
            b = encoded.charAt(index[0]++) - 63;
            result |= (long) (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        return (result & 1) != 0 ? ~(result >> 1) : result >> 1;
    }
}
