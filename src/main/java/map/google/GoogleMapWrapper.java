/*
 * Implements MapWrapper on a Play services GoogleMap, which GoogleMapWrapperFragment hands over
 * once the map is ready. Each listener setter registers an anonymous Google listener that wraps
 * the marker or camera position in a new wrapper before passing it on. getProjection,
 * getUiSettings and getCameraPosition likewise build a fresh wrapper on each call, so callers work
 * with wrapper types rather than Google's Marker, CameraPosition, Projection or UiSettings.
 */
package map.google;

import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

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
 * Hands each member on to Play services' GoogleMap; markers and shapes go through the options'
 * toGoogleMaps().
 */
public class GoogleMapWrapper extends MapWrapper {
    private final GoogleMap map;

    public GoogleMapWrapper(GoogleMap map) {
        this.map = map;
    }

    @Override
    public void animateCamera(LatLngBounds bounds, int padding) {
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }

    @Override
    public void animateCamera(LatLng latLng) {
        map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    @Override
    public void animateCamera(LatLng location, float zoom, float bearing, float tilt, final CancelableCallback cancelableCallback) {
        // Google's CameraPosition constructor takes tilt before bearing, so the arguments are
        // swapped from this method's order of zoom, bearing, tilt.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(location, zoom, tilt, bearing)),
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // cancelableCallback is called without a null check, so callers must pass
                        // one.
                        cancelableCallback.onFinish();
                    }

                    @Override
                    public void onCancel() {
                        cancelableCallback.onCancel();
                    }
                });
    }

    /** Map mode 0 is the normal map, 1 the satellite one. */
    @Override
    public int getMapMode() {
        // Any map type other than satellite, such as terrain or hybrid, reads back as mode 0.
        return map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? 1 : 0;
    }

    @Override
    public void setMapMode(int mapMode) {
        // Every value other than 1 selects the normal map; for example, mode 2 gives the normal
        // map.
        map.setMapType(mapMode == 1 ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
    }

    @Override
    public ProjectionWrapper getProjection() {
        return new GoogleMapProjectionWrapper(map.getProjection());
    }

    @Override
    public PolylineWrapper addPolyline(PolylineOptionsWrapper polylineOptions) {
        // toGoogleMaps turns the wrapper options into Play services options, and the returned
        // Polyline is wrapped so callers can change or remove it later.
        return new GoogleMapPolylineWrapper(map.addPolyline(polylineOptions.toGoogleMaps()));
    }

    @Override
    public PolygonWrapper addPolygon(PolygonOptionsWrapper polygonOptions) {
        return new GoogleMapPolygonWrapper(map.addPolygon(polygonOptions.toGoogleMaps()));
    }

    @Override
    public MapWrapperMarker addMarker(MapWrapperMarkerOptions markerOptions) {
        return new GoogleMapMarkerWrapper(map.addMarker(markerOptions.toGoogleMaps()));
    }

    @Override
    public void setInfoWindowAdapter(final InfoWindowAdapter infoWindowAdapter) {
        // Google Maps calls getInfoWindow first. A null result makes it place getInfoContents
        // inside its default window frame.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return infoWindowAdapter.getInfoWindow(new GoogleMapMarkerWrapper(marker));
            }

            @Override
            public View getInfoContents(Marker marker) {
                return infoWindowAdapter.getInfoContents(new GoogleMapMarkerWrapper(marker));
            }
        });
    }

    @Override
    public void setOnInfoWindowClickListener(final OnInfoWindowClickListener onInfoWindowClickListener) {
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Each click gets a new marker wrapper, so listeners must match it to a stored
                // marker with equalsToMarker.
                onInfoWindowClickListener.onInfoWindowClick(new GoogleMapMarkerWrapper(marker));
            }
        });
    }

    @Override
    public void setOnMapLoadedCallback(final OnMapLoadedCallback onMapLoadedCallback) {
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                onMapLoadedCallback.onMapLoaded();
            }
        });
    }

    @Override
    public void setOnCameraChangeListener(final OnCameraChangeListener onCameraChangeListener) {
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                onCameraChangeListener.onCameraChange(new GoogleMapCameraPositionWrapper(position));
            }
        });
    }

    @Override
    public void setOnMarkerClickListener(final OnMarkerClickListener onMarkerClickListener) {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The listener's result goes back to Google Maps: true consumes the click, which
                // skips the default camera move and info window.
                return onMarkerClickListener.onMarkerClick(new GoogleMapMarkerWrapper(marker));
            }
        });
    }

    @Override
    public void setOnMapClickListener(final OnMapClickListener onMapClickListener) {
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The clicked position is already a Google LatLng, so it passes through unchanged.
                onMapClickListener.onMapClick(latLng);
            }
        });
    }

    @Override
    public void setOnMyLocationChangeListener(final OnMyLocationChangeListener onMyLocationChangeListener) {
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        });
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        // Google Maps needs a location permission to be granted before this layer can be turned
        // on.
        map.setMyLocationEnabled(enabled);
    }

    @Override
    public UiSettingsWrapper getUiSettings() {
        // Wraps the map's live UiSettings, so changes made through the wrapper apply to the map at
        // once.
        return new GoogleMapUISettings(map.getUiSettings());
    }

    @Override
    public void snapshot(final SnapshotReadyCallback callback) {
        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    @Override
    public CameraPositionWrapper getCameraPosition() {
        // Reads the camera at the moment of the call, so the result does not follow later camera
        // moves.
        return new GoogleMapCameraPositionWrapper(map.getCameraPosition());
    }

    @Override
    public void clear() {
        // Removes every marker, polyline and polygon from the map, including those that callers
        // still hold wrappers for.
        map.clear();
    }
}
