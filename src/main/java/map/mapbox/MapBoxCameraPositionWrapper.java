/*
 * Wraps a Mapbox CameraPosition and reports its target as a Google LatLng through
 * MapBoxMapWrapper.toGoogleLatLng, so shared code uses one coordinate type for both backends.
 */
package map.mapbox;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.camera.CameraPosition;

import map.CameraPositionWrapper;

public class MapBoxCameraPositionWrapper extends CameraPositionWrapper {
    private final CameraPosition position;

    public MapBoxCameraPositionWrapper(CameraPosition position) {
        this.position = position;
    }

    @Override
    public LatLng getTarget() {
        return MapBoxMapWrapper.toGoogleLatLng(position.target);
    }
}
