// Stand-in for Google Play services' maps model (com.google.android.gms.maps.model.PolylineOptions):
// the Play services host app can't run here. A builder of the line's points, in order.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }
}
