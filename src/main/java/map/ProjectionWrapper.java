package map;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Backend-neutral conversion between map coordinates and view pixels.
 */
public abstract class ProjectionWrapper {
    public abstract Point toScreenLocation(LatLng position);

    public abstract LatLng fromScreenLocation(Point point);
}
