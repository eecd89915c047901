// Stand-in for Google Play services' maps (com.google.android.gms.maps.GoogleMap): the Play services
// host app, which renders the map, can't run here. The map is a plain view (mapstub.PlainMapView)
// that draws nothing: it keeps the camera, reports its moves, projects, follows my location and
// counts as loaded once laid out. The map keeps its markers, lines and areas, its type, UI settings
// and listeners. A marker's info window is the view the info window adapter gives (its window, else
// its contents); a tap on the view goes to the shown info window's click listener, else to the
// marker click listener of the marker whose icon it hits (its info window shows unless the listener
// returns true), else to the map click listener.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import mapstub.PlainMapView;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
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

    private final PlainMapView view;
    private final UiSettings uiSettings = new UiSettings();
    /** The markers, lines and areas on the map, in the order they were added. */
    private final List<Object> shown = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    GoogleMap(PlainMapView view) {
        this.view = view;
        view.scrollGestures = uiSettings::isScrollGesturesEnabled;
        view.tapped = this::tapped;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null)
            view.whenLoaded(callback::onMapLoaded);
    }

    public void animateCamera(CameraUpdate update) {
        update.move.accept(view);
    }

    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        update.move.accept(view);
        view.main.post(callback::onFinish);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(new LatLng(view.latitude, view.longitude), (float) view.zoom, 0, 0);
    }

    public Projection getProjection() {
        return new Projection(view);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(options, shown, view));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(options, shown));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(options, shown));
    }

    private <T> T add(T shape) {
        shown.add(shape);
        return shape;
    }

    /** Not Play services' API: the host's read-back of the markers on the map. */
    public List<Marker> getMarkers() {
        List<Marker> markers = new ArrayList<>();
        for (Object shape : shown)
            if (shape instanceof Marker)
                markers.add((Marker) shape);
        return markers;
    }

    public void clear() {
        shown.clear();
        view.hideInfoWindow(view.infoWindowOf);
    }

    public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
        view.infoWindows = adapter == null ? null : marker -> {
            View window = adapter.getInfoWindow((Marker) marker);
            return window != null ? window : adapter.getInfoContents((Marker) marker);
        };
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

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void snapshot(final SnapshotReadyCallback callback) {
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
                marker.showInfoWindow();
        } else if (onMapClickListener != null)
            onMapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(Math.round(at.x), Math.round(at.y))));
    }
}
