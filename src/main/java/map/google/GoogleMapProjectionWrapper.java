/*
 * Adapts a Play services Projection to ProjectionWrapper, converting between map coordinates and
 * pixel points in both directions.
 */
package map.google;

import android.graphics.Point;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import map.ProjectionWrapper;

public class GoogleMapProjectionWrapper extends ProjectionWrapper {
    private final Projection projection;

    public GoogleMapProjectionWrapper(Projection projection) {
        this.projection = projection;
    }

    @Override
    public Point toScreenLocation(LatLng position) {
        // The Point is in pixels of the map view, measured from its top-left corner.
        return projection.toScreenLocation(position);
    }

    @Override
    public LatLng fromScreenLocation(Point point) {
        return projection.fromScreenLocation(point);
    }
}
