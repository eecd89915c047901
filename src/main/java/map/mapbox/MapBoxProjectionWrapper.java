/*
 * Converts between map positions and screen pixels for the app's ProjectionWrapper by wrapping a
 * Mapbox Projection. Google LatLngs pass through MapBoxMapWrapper's converters on the way in and
 * out.
 */
package map.mapbox;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.maps.Projection;

import map.ProjectionWrapper;

public class MapBoxProjectionWrapper extends ProjectionWrapper {
    private final Projection projection;

    public MapBoxProjectionWrapper(Projection projection) {
        this.projection = projection;
    }

    /** Mapbox gives fractions of pixels; they are rounded to the nearest. */
    @Override
    public Point toScreenLocation(LatLng position) {
        PointF point = projection.toScreenLocation(MapBoxMapWrapper.fromGoogleLatLng(position));
        return new Point(Math.round(point.x), Math.round(point.y));
    }

    @Override
    public LatLng fromScreenLocation(Point point) {
        // Going this way, the whole-pixel point is widened to a PointF, so no rounding is needed.
        return MapBoxMapWrapper.toGoogleLatLng(projection.fromScreenLocation(new PointF(point)));
    }
}
