/*
 * Adapts a Play services Polygon to PolygonWrapper, and each method hands its call straight on to
 * the wrapped polygon.
 */
package map.google;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import java.util.List;

import map.PolygonWrapper;

public class GoogleMapPolygonWrapper extends PolygonWrapper {
    private final Polygon polygon;

    public GoogleMapPolygonWrapper(Polygon polygon) {
        this.polygon = polygon;
    }

    @Override
    public void setStrokeColor(int color) {
        polygon.setStrokeColor(color);
    }

    @Override
    public void setVisible(boolean visible) {
        polygon.setVisible(visible);
    }

    @Override
    public List<LatLng> getPoints() {
        // The points come straight from Play services as Google LatLng values, so no conversion is
        // needed.
        return polygon.getPoints();
    }

    @Override
    public void remove() {
        polygon.remove();
    }
}
