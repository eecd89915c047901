// Stand-in for the MapQuest Android SDK (com.mapquest.android.maps.RouteResponse), which no
// registry serves: only the maneuver's start point that the callers read.
package com.mapquest.android.maps;

public class RouteResponse {
    public static class Route {
        public static class Leg {
            public static class Maneuver {
                public GeoPoint startPoint;
            }
        }
    }
}
