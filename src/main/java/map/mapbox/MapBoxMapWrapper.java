/*
 * Adapts a Mapbox MapboxMap to MapWrapper; MapBoxMapFragment creates it once the SDK map is ready.
 * Coordinates cross between Google and Mapbox types through the static converters defined here,
 * which the other Mapbox wrappers also call, so callers deal only in Google LatLng. Every marker
 * wrapper built here gets the MapView and MapboxMap along with the SDK marker. The context goes to
 * marker options and to the UI settings. Each listener call builds a new wrapper.
 */
package map.mapbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.constants.Style;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

import map.CameraPositionWrapper;
import map.MapWrapper;
import map.MapWrapperMarker;
import map.MapWrapperMarkerOptions;
import map.PolygonOptionsWrapper;
import map.PolygonWrapper;
import map.PolylineOptionsWrapper;
import map.PolylineWrapper;
import map.ProjectionWrapper;
import map.UiSettingsWrapper;

/**
 * The Mapbox side of the map wrappers: hands each member on to the SDK's MapboxMap, converting
 * between Google's and Mapbox's LatLng; markers and shapes go through the options' toMapBox().
 */
public class MapBoxMapWrapper extends MapWrapper {
    /**
     * Passed to marker options in addMarker and to MapWrapperUISettings in getUiSettings.
     */
    private final Context context;
    private final MapView mapView;
    private final MapboxMap mapboxMap;

    public MapBoxMapWrapper(Context context, MapView mapView, MapboxMap mapboxMap) {
        this.context = context;
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    public static com.mapbox.mapboxsdk.geometry.LatLng fromGoogleLatLng(com.google.android.gms.maps.model.LatLng latLng) {
        // Only latitude and longitude are copied; for example, (37.98, 23.72) becomes the same
        // pair in Mapbox's type.
        return new com.mapbox.mapboxsdk.geometry.LatLng(latLng.latitude, latLng.longitude);
    }

    public static LatLng toGoogleLatLng(com.mapbox.mapboxsdk.geometry.LatLng latLng) {
        return new LatLng(latLng.getLatitude(), latLng.getLongitude());
    }

    static List<LatLng> toGoogleLatLngs(List<com.mapbox.mapboxsdk.geometry.LatLng> latLngs) {
        // Builds a new list in the same order, one converted point per input point; an empty list
        // gives an empty list.
        List<LatLng> points = new ArrayList<>();
        for (com.mapbox.mapboxsdk.geometry.LatLng latLng : latLngs)
            points.add(toGoogleLatLng(latLng));
        return points;
    }

    @Override
    public void animateCamera(LatLngBounds bounds, int padding) {
        // The Google bounds are rebuilt through Mapbox's builder from their southwest and
        // northeast corners, and padding passes through unchanged.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new com.mapbox.mapboxsdk.geometry.LatLngBounds.Builder()
                .include(fromGoogleLatLng(bounds.southwest)).include(fromGoogleLatLng(bounds.northeast)).build(), padding));
    }

    @Override
    public void animateCamera(LatLng latLng) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(fromGoogleLatLng(latLng)));
    }

    @Override
    public void animateCamera(LatLng location, float zoom, float bearing, float tilt, final CancelableCallback cancelableCallback) {
        // The builder sets each field by name, so zoom, bearing and tilt cannot be swapped, unlike
        // Google's positional constructor.
        CameraPosition position = new CameraPosition.Builder().target(fromGoogleLatLng(location))
                .zoom(zoom).bearing(bearing).tilt(tilt).build();
        // Both SDK callbacks forward to cancelableCallback without a null check, so callers must
        // pass one.
        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), new MapboxMap.CancelableCallback() {
            @Override
            public void onCancel() {
                cancelableCallback.onCancel();
            }

            @Override
            public void onFinish() {
                cancelableCallback.onFinish();
            }
        });
    }

    /** Map mode 0 is Mapbox's streets style, 1 its satellite one. */
    @Override
    public int getMapMode() {
        // Only the satellite-streets style URL counts as mode 1; any other style reads back as 0.
        return Style.SATELLITE_STREETS.equals(mapboxMap.getStyleUrl()) ? 1 : 0;
    }

    @Override
    public void setMapMode(int mapMode) {
        // Every value other than 1 selects the streets style; for example, mode 2 gives streets.
        mapboxMap.setStyleUrl(mapMode == 1 ? Style.SATELLITE_STREETS : Style.MAPBOX_STREETS);
    }

    @Override
    public ProjectionWrapper getProjection() {
        return new MapBoxProjectionWrapper(mapboxMap.getProjection());
    }

    @Override
    public PolylineWrapper addPolyline(PolylineOptionsWrapper polylineOptions) {
        return new MapBoxPolylineWrapper(mapboxMap.addPolyline(polylineOptions.toMapBox()));
    }

    @Override
    public PolygonWrapper addPolygon(PolygonOptionsWrapper polygonOptions) {
        return new MapBoxPolygonWrapper(mapboxMap.addPolygon(polygonOptions.toMapBox()));
    }

    @Override
    public MapWrapperMarker addMarker(MapWrapperMarkerOptions markerOptions) {
        // toMapBox takes the context for building the Mapbox marker options, and the marker
        // wrapper gets the MapView and map along with the marker.
        return new MapBoxMarkerWrapper(mapView, mapboxMap, mapboxMap.addMarker(markerOptions.toMapBox(context)));
    }

    /** Mapbox asks for the whole window only, so the contents stand in when there is none. */
    @Override
    public void setInfoWindowAdapter(final InfoWindowAdapter infoWindowAdapter) {
        mapboxMap.setInfoWindowAdapter(new MapboxMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                MapBoxMarkerWrapper wrapper = new MapBoxMarkerWrapper(mapView, mapboxMap, marker);
                View view = infoWindowAdapter.getInfoWindow(wrapper);
                // For example, an adapter whose getInfoWindow returns null and whose
                // getInfoContents returns a view shows that view as the whole window, without the
                // frame Google Maps would add around it.
                return view != null ? view : infoWindowAdapter.getInfoContents(wrapper);
            }
        });
    }

    @Override
    public void setOnInfoWindowClickListener(final OnInfoWindowClickListener onInfoWindowClickListener) {
        mapboxMap.setOnInfoWindowClickListener(new MapboxMap.OnInfoWindowClickListener() {
            @Override
            public boolean onInfoWindowClick(Marker marker) {
                onInfoWindowClickListener.onInfoWindowClick(new MapBoxMarkerWrapper(mapView, mapboxMap, marker));
                // Returning false does not claim the click, so Mapbox's own handling of the info
                // window click still runs.
                return false;
            }
        });
    }

    @Override
    public void setOnMapLoadedCallback(final OnMapLoadedCallback onMapLoadedCallback) {
        // The MapboxMap has no load callback to hook, so the MapView's change events are filtered
        // for DID_FINISH_LOADING_MAP. Each call adds one more listener; it does not replace the
        // previous one.
        mapView.addOnMapChangedListener(new MapView.OnMapChangedListener() {
            @Override
            public void onMapChanged(int change) {
                if (change == MapView.DID_FINISH_LOADING_MAP)
                    onMapLoadedCallback.onMapLoaded();
            }
        });
    }

    @Override
    public void setOnCameraChangeListener(final OnCameraChangeListener onCameraChangeListener) {
        mapboxMap.setOnCameraChangeListener(new MapboxMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                onCameraChangeListener.onCameraChange(new MapBoxCameraPositionWrapper(position));
            }
        });
    }

    @Override
    public void setOnMarkerClickListener(final OnMarkerClickListener onMarkerClickListener) {
        mapboxMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The caller's result goes back to Mapbox, which decides from it whether the click
                // was consumed.
                return onMarkerClickListener.onMarkerClick(new MapBoxMarkerWrapper(mapView, mapboxMap, marker));
            }
        });
    }

    @Override
    public void setOnMapClickListener(final OnMapClickListener onMapClickListener) {
        mapboxMap.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
            @Override
            public void onMapClick(com.mapbox.mapboxsdk.geometry.LatLng point) {
                // Mapbox reports a Mapbox LatLng, so it is converted to the Google type that
                // shared code expects.
                onMapClickListener.onMapClick(toGoogleLatLng(point));
            }
        });
    }

    @Override
    public void setOnMyLocationChangeListener(final OnMyLocationChangeListener onMyLocationChangeListener) {
        mapboxMap.setOnMyLocationChangeListener(new MapboxMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        });
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        mapboxMap.setMyLocationEnabled(enabled);
    }

    @Override
    public UiSettingsWrapper getUiSettings() {
        // The context lets MapWrapperUISettings send the local broadcast that shows or hides
        // MapBoxMapFragment's my-location button.
        return new MapWrapperUISettings(context, mapboxMap.getUiSettings());
    }

    @Override
    public void snapshot(final SnapshotReadyCallback callback) {
        mapboxMap.snapshot(new MapboxMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    @Override
    public CameraPositionWrapper getCameraPosition() {
        // Wraps the camera as it is at the moment of the call; getTarget converts its target on
        // each read.
        return new MapBoxCameraPositionWrapper(mapboxMap.getCameraPosition());
    }

    @Override
    public void clear() {
        // Removes every annotation added through the MapboxMap, including those that callers still
        // hold wrappers for.
        mapboxMap.clear();
    }
}
