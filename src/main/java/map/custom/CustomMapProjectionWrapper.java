/*
 * Converts between LatLng and screen points through the custom MapView. The view is held by a weak
 * reference so the projection does not keep it alive; once the view is collected, get() returns
 * null and both conversions throw NullPointerException.
 */
package map.custom;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

import map.LatLon;
import map.MapView;
import map.ProjectionWrapper;

public class CustomMapProjectionWrapper extends ProjectionWrapper {
    private final WeakReference<MapView> mapView;

    public CustomMapProjectionWrapper(MapView mapView) {
        this.mapView = new WeakReference<>(mapView);
    }

    @Override
    public Point toScreenLocation(LatLng position) {
        // The coordinates are narrowed to float, which keeps less precision than the double values
        // in LatLng.
        return mapView.get().getScreenPointFromCoordinates((float)position.latitude, (float)position.longitude);
    }

    @Override
    public LatLng fromScreenLocation(Point startPoint) {
        LatLon ll = mapView.get().getLatLonFromScreenPoint(startPoint.x, startPoint.y);
        return new LatLng(ll.getLatitude(), ll.getLongitude());
    }
}
