/*
 * Adapts a Play services Polyline to PolylineWrapper, and each method hands its call straight on
 * to the wrapped polyline.
 */
package map.google;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import map.PolylineWrapper;

public class GoogleMapPolylineWrapper extends PolylineWrapper {
    private final Polyline polyline;

    public GoogleMapPolylineWrapper(Polyline polyline) {
        this.polyline = polyline;
    }

    @Override
    public void setWidth(float width) {
        polyline.setWidth(width);
    }

    @Override
    public void remove() {
        polyline.remove();
    }

    @Override
    public List<LatLng> getPoints() {
        // The points are Google LatLng values taken directly from the polyline, with no
        // conversion.
        return polyline.getPoints();
    }
}
