/*
 * Adapts a Mapbox polyline annotation to PolylineWrapper, passing width changes and removal
 * straight through and converting its points to Google LatLngs through MapBoxMapWrapper.
 */
package map.mapbox;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.annotations.Polyline;

import java.util.List;

import map.PolylineWrapper;

public class MapBoxPolylineWrapper extends PolylineWrapper {
    private final Polyline polyline;

    public MapBoxPolylineWrapper(Polyline polyline) {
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
        return MapBoxMapWrapper.toGoogleLatLngs(polyline.getPoints());
    }
}
