/*
 * Holds a fixed map centre as a LatLng, built once from the given latitude and longitude and
 * returned unchanged by getTarget.
 */
package map.custom;

import com.google.android.gms.maps.model.LatLng;

import map.CameraPositionWrapper;

public class CustomMapCameraPositionWrapper extends CameraPositionWrapper {
    private final LatLng target;

    public CustomMapCameraPositionWrapper(double latitude, double longitude) {
        target = new LatLng(latitude, longitude);
    }

    @Override
    public LatLng getTarget() {
        return target;
    }
}
