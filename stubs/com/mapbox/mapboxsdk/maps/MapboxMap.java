// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.maps.MapboxMap): the map renderer can't
// run here. Keeps the map's markers, lines and areas, its style, UI settings and listeners; the
// camera, projection, my location and the shown info window are its MapView's (mapstub.PlainMapView).
// A marker's info window is the view the info window adapter gives; a tap on the view goes to the
// shown info window's click listener, else to the marker click listener of the marker whose icon it
// hits (its info window shows unless the listener returns true), else to the map click listener.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.constants.Style;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps annotations in the order they were added. It wires the MapView's drag check to UiSettings
 * and its taps to tapped(); the camera and info-window state stay on that view.
 */
public class MapboxMap {

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        boolean onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Annotation> annotations = new ArrayList<>();
    private String styleUrl = Style.MAPBOX_STREETS;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    MapboxMap(MapView view) {
        this.view = view;
        view.scrollGestures = uiSettings::isScrollGesturesEnabled;
        view.tapped = this::tapped;
    }

    /**
     * Moves the camera at once, with none of the SDK's animation.
     */
    public void animateCamera(CameraUpdate update) {
        update.move.accept(view);
    }

    /**
     * onFinish is posted to the main looper after the jump, and onCancel is never called here.
     */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        update.move.accept(view);
        view.main.post(callback::onFinish);
    }

    /**
     * Bearing and tilt always come back 0 in this stub, even after newCameraPosition gave other
     * values; the SDK reports the camera's real ones.
     */
    public CameraPosition getCameraPosition() {
        return new CameraPosition.Builder().target(new LatLng(view.latitude, view.longitude)).zoom(view.zoom).build();
    }

    public Projection getProjection() {
        return new Projection(view);
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    /**
     * Only stores the URL; unlike the SDK, no style is loaded or drawn.
     */
    public void setStyleUrl(String url) {
        styleUrl = url;
    }

    public MarkerView addMarker(MarkerViewOptions options) {
        return add(options.getMarker());
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(options.getPolyline());
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(options.getPolygon());
    }

    private <T extends Annotation> T add(T annotation) {
        annotation.setMapboxMap(this);
        annotations.add(annotation);
        return annotation;
    }

    public void removeAnnotation(Annotation annotation) {
        annotations.remove(annotation);
    }

    public List<Marker> getMarkers() {
        List<Marker> markers = new ArrayList<>();
        for (Annotation annotation : annotations)
            if (annotation instanceof Marker)
                markers.add((Marker) annotation);
        return markers;
    }

    public void clear() {
        annotations.clear();
        view.hideInfoWindow(view.infoWindowOf);
    }

    public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
        view.infoWindows = adapter == null ? null : marker -> adapter.getInfoWindow((Marker) marker);
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
        view.cameraMoved = listener == null ? null : () -> listener.onCameraChange(getCameraPosition());
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMyLocationChangeListener(final OnMyLocationChangeListener listener) {
        view.myLocationChanged = listener == null ? null : listener::onMyLocationChange;
    }

    public void setMyLocationEnabled(boolean enabled) {
        view.setMyLocationEnabled(enabled);
    }

    public Location getMyLocation() {
        return view.myLocation;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void snapshot(SnapshotReadyCallback callback) {
        view.snapshot(callback::onSnapshotReady);
    }

    /** A tap on the shown info window, else on the icon of the topmost shown marker, else on the map. */
    private void tapped(PointF at) {
        Marker marker = view.markerAt(at, getMarkers());
        if (view.onInfoWindow(at)) {
            if (onInfoWindowClickListener != null)
                onInfoWindowClickListener.onInfoWindowClick((Marker) view.infoWindowOf);
        } else if (marker != null) {
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker))
                marker.showInfoWindow(this, view);
        } else if (onMapClickListener != null)
            onMapClickListener.onMapClick(getProjection().fromScreenLocation(at));
    }
}
