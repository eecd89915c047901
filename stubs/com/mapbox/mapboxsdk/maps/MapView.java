// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.maps.MapView): the map renderer can't
// run here. Only passed along by the callers.
package com.mapbox.mapboxsdk.maps;

public class MapView {
}
