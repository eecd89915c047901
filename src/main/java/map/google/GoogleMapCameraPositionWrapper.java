/*
 * Wraps a Play services CameraPosition so shared code can read the camera target through
 * CameraPositionWrapper; it holds the position given at construction.
 */
package map.google;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import map.CameraPositionWrapper;

public class GoogleMapCameraPositionWrapper extends CameraPositionWrapper {
    private final CameraPosition position;

    public GoogleMapCameraPositionWrapper(CameraPosition position) {
        this.position = position;
    }

    @Override
    public LatLng getTarget() {
        return position.target;
    }
}
