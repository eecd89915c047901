package map;

import com.google.android.gms.maps.model.LatLng;

/**
 * Backend-neutral camera position; the target is the map centre.
 */
public abstract class CameraPositionWrapper {
    public abstract LatLng getTarget();
}
