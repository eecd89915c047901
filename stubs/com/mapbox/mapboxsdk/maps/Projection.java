// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.maps.Projection): the map renderer can't
// run here. Web Mercator over the map view's size, as mapstub.PlainMapView computes it.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;

import mapstub.PlainMapView;

public class Projection {
    private final PlainMapView view;

    Projection(PlainMapView view) {
        this.view = view;
    }

    public PointF toScreenLocation(LatLng location) {
        double[] p = view.toScreen(location.getLatitude(), location.getLongitude());
        return new PointF((float) p[0], (float) p[1]);
    }

    public LatLng fromScreenLocation(PointF point) {
        double[] at = view.fromScreen(point.x, point.y);
        return new LatLng(at[0], at[1]);
    }
}
