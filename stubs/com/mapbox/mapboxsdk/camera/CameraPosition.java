// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.camera.CameraPosition): the map renderer
// can't run here. A value class of the camera, made by its builder.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Holds a camera's target, zoom, bearing and tilt. In this stub only target and zoom ever reach
 * the view, unlike the SDK, which also applies bearing and tilt.
 */
public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double bearing;
    public final double tilt;

    private CameraPosition(LatLng target, double zoom, double bearing, double tilt) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
        this.tilt = tilt;
    }

    public static final class Builder {
        private LatLng target;
        private double zoom;
        private double bearing;
        private double tilt;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder bearing(double bearing) {
            this.bearing = bearing;
            return this;
        }

        public Builder tilt(double tilt) {
            this.tilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, bearing, tilt);
        }
    }
}
