// Stand-in for Google Play services' maps (com.google.android.gms.maps.CameraUpdate): the Play
// services host app can't run here. The camera move that CameraUpdateFactory made.
package com.google.android.gms.maps;

import java.util.function.Consumer;

import mapstub.PlainMapView;

public final class CameraUpdate {
    final Consumer<PlainMapView> move;

    CameraUpdate(Consumer<PlainMapView> move) {
        this.move = move;
    }
}
