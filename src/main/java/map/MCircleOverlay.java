/*
 * Draws a circle around a center and radius on the map. The constructor stores the four edge
 * midpoints of the bounding box from MapView.toBounds, in north, east, south, west order.
 * constructPaths then draws a circle fitted to the screen box of those points in place of the
 * track path.
 */
package map;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mapquest.android.maps.GeoPoint;

import java.util.ArrayList;

public class MCircleOverlay extends MTrack {

    public MCircleOverlay(final Context context, final GeoPoint centerPoint, 
            final long radius, final int color) {
        super(context);
        setColor(color);

        _points = new ArrayList<>();

        final LatLngBounds bounds = MapView.toBounds(new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude()), radius);

        AddPoint(bounds.getCenter().longitude, bounds.northeast.latitude, false);
        AddPoint(bounds.northeast.longitude, bounds.getCenter().latitude, false);
        AddPoint(bounds.getCenter().longitude, bounds.southwest.latitude, false);
        AddPoint(bounds.southwest.longitude, bounds.getCenter().latitude, true);

    }

    @Override
    protected void constructPaths(MapView mapView, PointF point, int count, Poly poly) {
        // Min and max start at opposite extremes so that the first vertex sets both.
        float x1 = Float.MAX_VALUE;
        float y1 = Float.MAX_VALUE;

        float x2 = -Float.MAX_VALUE;
        float y2 = -Float.MAX_VALUE;
        for (int i=0; i<count; i++) {
            PointF p = poly.vertexAt(i);
            x1 = Math.min(x1, p.x);
            y1 = Math.min(y1, p.y);

            x2 = Math.max(x2, p.x);
            y2 = Math.max(y2, p.y);
        }

        // Only the horizontal width sets the radius; for example, x from 100 to 300 gives center
        // 200 and radius 100, whatever the vertical extent is.
        final float w = (x2 - x1);

        float cx = (x1 + x2)/2.f;
        float cy = (y1 + y2)/2.f;

        _paths[0].addCircle(cx, cy, w/2.f, Path.Direction.CW);
    }

}
