package map;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Backend-neutral handle of a polyline on the map.
 */
public abstract class PolylineWrapper {
    public abstract void setWidth(float width);

    public abstract void remove();

    public abstract List<LatLng> getPoints();
}
