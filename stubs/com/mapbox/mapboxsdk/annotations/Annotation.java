// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.annotations.Annotation): the map renderer
// can't run here. What the map shows (markers, lines, areas); remove() takes it off its map.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public abstract class Annotation {
    private MapboxMap mapboxMap;

    public void setMapboxMap(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void remove() {
        if (mapboxMap != null)
            mapboxMap.removeAnnotation(this);
    }
}
