// Stand-in for Google Play services' maps (com.google.android.gms.maps.Projection): the Play services
// host app can't run here. Web Mercator over the map view's size, as mapstub.PlainMapView computes it.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import mapstub.PlainMapView;

public final class Projection {
    private final PlainMapView view;

    Projection(PlainMapView view) {
        this.view = view;
    }

    public Point toScreenLocation(LatLng location) {
        double[] p = view.toScreen(location.latitude, location.longitude);
        return new Point((int) Math.round(p[0]), (int) Math.round(p[1]));
    }

    public LatLng fromScreenLocation(Point point) {
        double[] at = view.fromScreen(point.x, point.y);
        return new LatLng(at[0], at[1]);
    }
}
