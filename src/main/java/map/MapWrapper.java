/*
 * Defines the map operations the screens program against, whichever backend draws them, plus a
 * little static state for choosing that backend. Init stores the chosen map type and access token
 * in package-visible statics. isGoogleMapsInstalled then tells whether that choice can run on the
 * device. Subclasses implement the camera, overlay, listener and snapshot methods, and the nested
 * interfaces are the callback shapes those methods accept.
 */
package map;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Backend-neutral map, as the screens use it. Init records the map type the user chose; the
 * backend comes from {@link MapWrapperMapFragment#newInstance}.
 */
public abstract class MapWrapper {

    public enum MapType {
        MAPBOX, GOOGLE_MAPS, CUSTOM_OSM
    }

    /**
     * Camera moves shorter than this many metres count as negligible.
     */
    private static final double NEGLIGENT_MOVEMENT_METERS = 10;
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * Defaults to the custom OSM map until Init chooses another.
     */
    static MapType mapType = MapType.CUSTOM_OSM;
    static String accessToken;

    public static void Init(Context context, MapType type, String token) {
        // A null type keeps the current choice, but the token is replaced every time, even with
        // null.
        if (type != null)
            mapType = type;
        accessToken = token;
    }

    /**
     * Whether the chosen map can be shown: the custom and Mapbox maps need nothing installed,
     * Google Maps needs Google Play services.
     */
    public static boolean isGoogleMapsInstalled(Context context) {
        if (mapType != MapType.GOOGLE_MAPS)
            return true;
        try {
            // Only checks that the Play services package is present; flags 0 asks for no extra
            // package details.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the two camera targets are less than a few metres apart.
     */
    public static boolean negligentMovement(LatLng target, LatLng previousTarget) {
        // A missing target on either side counts as real movement, e.g. the first camera change
        // when there was no earlier target.
        if (target == null || previousTarget == null)
            return false;
        // Strict comparison: a move of exactly 10 metres is not negligible.
        return MapUtils.getDistance(target.latitude, target.longitude,
                previousTarget.latitude, previousTarget.longitude) < NEGLIGENT_MOVEMENT_METERS;
    }

    public abstract void animateCamera(LatLngBounds bounds, int padding);

    public abstract void animateCamera(LatLng latLng);

    public abstract void animateCamera(LatLng location, float zoom, float bearing, float tilt,
                                       CancelableCallback cancelableCallback);

    public abstract int getMapMode();

    public abstract void setMapMode(int mapMode);

    public abstract ProjectionWrapper getProjection();

    public abstract PolylineWrapper addPolyline(PolylineOptionsWrapper polylineOptions);

    public abstract PolygonWrapper addPolygon(PolygonOptionsWrapper polygonOptions);

    public abstract MapWrapperMarker addMarker(MapWrapperMarkerOptions markerOptions);

    /**
     * Takes the wrapper's own adapter and marker types, so callers never handle a backend's types.
     */
    public abstract void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter);

    public abstract void setOnInfoWindowClickListener(OnInfoWindowClickListener onInfoWindowClickListener);

    public abstract void setOnMapLoadedCallback(OnMapLoadedCallback onMapLoadedCallback);

    public abstract void setOnCameraChangeListener(OnCameraChangeListener onCameraChangeListener);

    public abstract void setOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener);

    public abstract void setOnMapClickListener(OnMapClickListener onMapClickListener);

    public abstract void setOnMyLocationChangeListener(OnMyLocationChangeListener onMyLocationChangeListener);

    public abstract void setMyLocationEnabled(boolean enabled);

    public abstract UiSettingsWrapper getUiSettings();

    public abstract void snapshot(SnapshotReadyCallback callback);

    public abstract CameraPositionWrapper getCameraPosition();

    public abstract void clear();

    public interface InfoWindowAdapter {
        View getInfoWindow(MapWrapperMarker marker);

        View getInfoContents(MapWrapperMarker marker);

        /**
         * The view marking the map centre; info windows are lifted above it.
         */
        View getCenterMarker();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(MapWrapperMarker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPositionWrapper cameraPosition);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(MapWrapperMarker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bitmap);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
