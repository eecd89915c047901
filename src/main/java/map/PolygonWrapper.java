package map;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Backend-neutral handle of a polygon on the map.
 */
public abstract class PolygonWrapper {
    public abstract void setStrokeColor(int color);

    public abstract void setVisible(boolean visible);

    public abstract List<LatLng> getPoints();

    public abstract void remove();
}
