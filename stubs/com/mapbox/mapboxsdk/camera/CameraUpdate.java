// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.camera.CameraUpdate): the map renderer
// can't run here. The camera move that CameraUpdateFactory made, applied by MapboxMap to its view.
package com.mapbox.mapboxsdk.camera;

import java.util.function.Consumer;

import mapstub.PlainMapView;

public final class CameraUpdate {
    public final Consumer<PlainMapView> move;

    CameraUpdate(Consumer<PlainMapView> move) {
        this.move = move;
    }
}
