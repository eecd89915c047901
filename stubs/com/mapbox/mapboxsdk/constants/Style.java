// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.constants.Style): the map renderer can't
// run here. The style URLs of Mapbox's streets and satellite maps.
package com.mapbox.mapboxsdk.constants;

public final class Style {
    public static final String MAPBOX_STREETS = "mapbox://styles/mapbox/streets-v10";
    public static final String SATELLITE_STREETS = "mapbox://styles/mapbox/satellite-streets-v10";

    private Style() {
    }
}
