/*
 * Implements the generic MapWrapper on top of the custom MapView and routes events both ways. Map
 * calls for tracks, points, the camera and preferences go straight to the view; overlays are built
 * from the options wrappers and returned in their custom wrappers. Events come back through the
 * listeners the constructor registers: taps and scrolls through the GestureDetector listener,
 * point taps through OnMapPointClickListener, and GPS fixes from a fused location client. That
 * client connects in the constructor and receives updates from onConnected until release. Info
 * windows are views the adapter adds over the map through the handler, and the
 * REMOVE_INFO_WINDOW_HACK broadcast clears the current one.
 */
package map.custom;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.example.kostas.lanleza.NavigationDrawerFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import gr.iqs.sata_client.R;

import java.lang.ref.WeakReference;

import map.CameraPositionWrapper;
import map.LatLon;
import map.MTrack;
import map.MTrackPoint;
import map.MapView;
import map.MapWrapper;
import map.MapWrapperMarker;
import map.MapWrapperMarkerOptions;
import map.PolygonOptionsWrapper;
import map.PolygonWrapper;
import map.PolylineOptionsWrapper;
import map.PolylineWrapper;
import map.Preferences;
import map.ProjectionWrapper;
import map.UiSettingsWrapper;

public class CustomMapWrapper extends MapWrapper
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, GestureDetector.OnGestureListener, MapView.OnMapPointClickListener {

    /**
     * Action broadcast by clear() and by marker removal; the receiver built in the constructor
     * reacts to it by clearing the shown info view.
     */
    public static final String REMOVE_INFO_WINDOW_HACK = "gr.lanleza.REMOVE_INFO_WINDOW_HACK";
    private static final String TAG = "CustomMapWrapper";
    /**
     * Held weakly; each call that uses context.get() needs the context to be still alive.
     */
    private final WeakReference<Context> context;
    private final MapView mapView;
    private final View mapContainer;
    /**
     * Bound to the looper of the thread that builds the wrapper; info-window views are added and
     * removed through it.
     */
    private final Handler handler;
    private final BroadcastReceiver removeInfoWindowReceiver;
    /**
     * Bridge between the MapView's adapter type and the generic adapter passed to
     * setInfoWindowAdapter.
     */
    private MapView.InfoWindowAdapter _infoWindowAdapter;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnMapClickListener onMapClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;

    private LocationRequest mLocationRequest;
    private final GoogleApiClient apiclient;

    public CustomMapWrapper(MapView mapView, View mapContainer, Context context) {
        this.mapView = mapView;
        this.context = new WeakReference<>(context);
        this.mapContainer = mapContainer;
        this.handler = new Handler();
        mapView.setGestureListener(this);
        mapView.setOnMapPointClickListener(this);
        this.apiclient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        // connect() returns at once. Location updates start only in onConnected, and release stops
        // them and disconnects.
        apiclient.connect();
        removeInfoWindowReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the handler of the constructing thread. Nothing is removed until
                // setInfoWindowAdapter has been called.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_infoWindowAdapter != null)
                            _infoWindowAdapter.removeForMarker(null);
                    }
                });
            }
        };
        NavigationDrawerFragment.getInstance().registerReceiver(removeInfoWindowReceiver, new IntentFilter(REMOVE_INFO_WINDOW_HACK));
    }



    @Override
    public void animateCamera(LatLngBounds bounds, int padding) {
        mapView.animateCamera(bounds, padding);
    }

    /** The map mode is the custom map's type, an index of the MapTypes* arrays. */
    @Override
    public int getMapMode() {
        return mapView.getPreferences().getMapType();
    }

    @Override
    public void setMapMode(int mapMode) {
        mapView.getPreferences().setMapType(mapMode);
    }

    @Override
    public ProjectionWrapper getProjection() {
        // A new projection is built on each call; it reads the view's state when it converts.
        return new CustomMapProjectionWrapper(mapView);
    }

    @Override
    public PolylineWrapper addPolyline(PolylineOptionsWrapper polylineOptions) {
        // The options build the MTrack with the current context, so the context must still be
        // alive.
        final MTrack track = polylineOptions.toCustomMap(context.get());
        mapView.AddTrack(track);
        return new CustomMapPolylineWrapper(track);
    }

    @Override
    public PolygonWrapper addPolygon(PolygonOptionsWrapper polygonOptionsWrapper) {
        final MTrack track = polygonOptionsWrapper.toCustomMap(context.get());
        // Polygons are drawn without the track overlay; addPolyline does not change this setting.
        track.setDrawOverlay(false);
        mapView.AddTrack(track);
        return new CustomMapPolygonWrapper(track);
    }

    @Override
    public void setInfoWindowAdapter(final InfoWindowAdapter infoWindowAdapter) {
        // Wraps each MTrackPoint in a fresh CustomMapMarkerWrapper for the caller's adapter, and
        // keeps one info view at a time, remembered in previousView.
        _infoWindowAdapter = new MapView.InfoWindowAdapter() {
            public View previousView;


            @Override
            public View getInfoWindow(MTrackPoint point) {
                View view = infoWindowAdapter.getInfoWindow(new CustomMapMarkerWrapper(point));
                // When the caller supplies no full window, its contents view is used instead.
                if (view == null)
                    view = getInfoContents(point);
                return view;
            }

            @Override
            public View getInfoContents(MTrackPoint point) {
                return infoWindowAdapter.getInfoContents(new CustomMapMarkerWrapper(point));
            }

            public View getCenterMarker() {
                return infoWindowAdapter.getCenterMarker();
            }

            @Override
            public void removeForMarker(MTrackPoint mTrackPoint) {
                // Posting orders the removal after any presentForMarker already queued on the
                // handler; the last view shown is detached, whatever point is given.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (previousView != null) {
                            ViewGroup p = (ViewGroup) previousView.getParent();
                            if (p != null)
                                p.removeView(previousView);
                        }
                    }
                });
            }

            @Override
            public void presentForMarker(final MTrackPoint mTrackPoint) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Presentation uses only getInfoContents, not getInfoWindow; a null view
                        // leaves any previous view in place.
                        final View view = getInfoContents(mTrackPoint);
                        if (view != null) {

                            if (previousView != null) {
                                ViewGroup p = (ViewGroup) previousView.getParent();
                                if (p != null)
                                    p.removeView(previousView);
                            }

                            // The new view is centred in customMapInfoAdapterContainer, which is
                            // looked up inside the view passed as mapContainer.
                            RelativeLayout rl = (RelativeLayout) mapContainer.findViewById(R.id.customMapInfoAdapterContainer);

                            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT );
                            // -1 is RelativeLayout.TRUE, the value that switches on a rule that
                            // takes no anchor.
                            lps.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                            rl.addView(view, lps);
                            view.bringToFront();

                            // The size is known only after layout, so the offset waits for the
                            // first pass with a width and height of at least 1, then removes the
                            // listener.
                            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if (view.getWidth() >= 1 && view.getHeight() >= 1) {
                                        View centerMarker = getCenterMarker();

                                        if (centerMarker != null) {
                                            // Lifts the view above the centre marker. For example,
                                            // a 40 px marker and a 20 px bottom view give -20 - 10
                                            // = -30 px. The second half uses integer division, so
                                            // a height of 21 gives 10.
                                            view.setTranslationY(-centerMarker.getHeight() / 2f - view.findViewById(R.id.infoAdapterBottomHeightView).getHeight() / 2);
                                        }
                                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                }
                            });
                            view.setVisibility(View.VISIBLE);
                            // Asks the parent to lay out again, so the new child is measured and
                            // the layout listener can fire.
                            view.getParent().requestLayout();
                            previousView = view;
                            view.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tap on the view forwards the point to the info-window
                                    // click listener the map view holds at the time of the tap.
                                    mapView.getOnInfoWindowClickListener().onInfoWindowClick(mTrackPoint);
                                }
                            });
                        }
                    }
                });
            }
        };
        mapView.setInfoWindowAdapter(_infoWindowAdapter);
    }

    @Override
    public void setOnInfoWindowClickListener(final OnInfoWindowClickListener onInfoWindowClickListener) {
        mapView.setOnInfoWindowClickListener(new MapView.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(MTrackPoint marker) {
                onInfoWindowClickListener.onInfoWindowClick(new CustomMapMarkerWrapper(marker));
            }
        });
    }

    @Override
    public void setOnMapLoadedCallback(OnMapLoadedCallback onMapLoadedCallback) {
        // The callback is invoked immediately, inside this call.
        onMapLoadedCallback.onMapLoaded();
    }

    @Override
    public void setOnCameraChangeListener(OnCameraChangeListener onCameraChangeListener) {
        // In this class only onScroll calls this listener; the animateCamera methods do not.
        this.onCameraChangeListener = onCameraChangeListener;
    }

    @Override
    public void setOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
        this.onMarkerClickListener = onMarkerClickListener;
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        Preferences preferences = mapView.getPreferences();
        // Disabling does not remove the location marker; its icon is swapped for a transparent
        // drawable, and updateLocationIcon then applies the change.
        if (enabled)
            preferences.setLocationIconResourceId(R.drawable.mapbox_mylocation_icon_default);
        else
            preferences.setLocationIconResourceId(R.drawable.mapbox_popup_window_transparent);
        mapView.updateLocationIcon();
    }

    @Override
    public UiSettingsWrapper getUiSettings() {
        // A new settings object is built on each call, over the same view and container.
        return new CustomMapWrapperUISettings(context.get(), mapView, mapContainer);
    }

    @Override
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener onMyLocationChangeListener) {
        this.onMyLocationChangeListener = onMyLocationChangeListener;
    }

    @Override
    public void animateCamera(final LatLng latLng) {
        mapView.animateCamera(latLng, mapView.getZoom());
    }

    @Override
    public void snapshot(final SnapshotReadyCallback callback) {
        mapView.requestSnapshot(new MapView.OnSnapshotReadyCallback() {
            @Override
            public void onSnapshotReadyCallback(Bitmap bitmap) {
                callback.onSnapshotReady(bitmap);
            }
        });
        mapView.needRedraw = true;
    }

    @Override
    public CameraPositionWrapper getCameraPosition() {
        // Only the centre is carried; the position holds no zoom, bearing or tilt.
        return new CustomMapCameraPositionWrapper(mapView.getLatitude(), mapView.getLongitude());
    }

    @Override
    public void clear() {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mapView.getContext());
        // The broadcast goes out first, so the receiver also removes the info view, which sits
        // outside the map view.
        broadcastManager.sendBroadcast(new Intent(REMOVE_INFO_WINDOW_HACK));
        mapView.clear();
    }

    @Override
    public void setOnMapClickListener(OnMapClickListener onMapClickListener) {
        this.onMapClickListener = onMapClickListener;
    }

    @Override
    public MapWrapperMarker addMarker(MapWrapperMarkerOptions markerOptions) {
        MTrackPoint marker = markerOptions.toCustomMap(context.get());
        debug("Adding marker %s", marker);
        mapView.AddPoint(marker);
        return new CustomMapMarkerWrapper(marker);
    }

    private void debug(String message, Object... args) {
    }

    @Override
    public void animateCamera(LatLng location, float zoom, float bearing, float tilt, CancelableCallback cancelableCallback) {
        // The zoom is truncated to an int, so 14.8 becomes 14. Bearing and tilt are ignored, and
        // onFinish runs right after the call instead of waiting for the animation.
        mapView.animateCamera(location, (int)zoom);
        cancelableCallback.onFinish();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Create the LocationRequest object
        mLocationRequest = new LocationRequest();
        // Asks for high-accuracy fixes every 1000 ms, and none faster than that.
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Either fine or coarse permission is enough; with neither, the client stays connected but
        // no updates are requested.
        if (ActivityCompat.checkSelfPermission(context.get(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context.get(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // no location permission granted: no updates are requested
        }
        else {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiclient, mLocationRequest, this);
        }
    }

    /**
     * Stops the location updates and the client, so the wrapper of a map that has gone gets no
     * more fixes.
     */
    public void release() {
        // removeLocationUpdates needs a connected client; before onConnected has run, disconnect
        // alone is enough.
        if (apiclient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiclient, this);
        }
        apiclient.disconnect();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix turns auto-centre off before the fix is passed to the view.
        mapView.setAutoCenter(false);
        mapView.OnNewGPSLoc(location.getLatitude(), location.getLongitude(), 0, 0);
        if (onMyLocationChangeListener != null)
            onMyLocationChangeListener.onMyLocationChange(location);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        if (onMapClickListener != null) {
            // The tap's pixel position is converted to map coordinates through the view.
            LatLon loc = mapView.getLatLonFromScreenPoint(motionEvent.getX(), motionEvent.getY());
            onMapClickListener.onMapClick(new LatLng(loc.getLatitude(), loc.getLongitude()));
        }
        // Returns false in every case, so the tap is not reported as consumed.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        // Only a move with a nonzero distance on either axis reports a change; for example, v = 0
        // and v2 = 3 does. The position is read from the view at that moment.
        if (Math.abs(v) > 0 || Math.abs(v2) > 0)
            if (onCameraChangeListener != null)
                onCameraChangeListener.onCameraChange(new CustomMapCameraPositionWrapper(mapView.getLatitude(), mapView.getLongitude()));
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return false;
    }

    @Override
    public void onMapPointClicked(MTrackPoint point) {
        if (onMarkerClickListener != null) {
            // Each click gets a new wrapper, so compare markers with equalsToMarker rather than by
            // identity.
            onMarkerClickListener.onMarkerClick(new CustomMapMarkerWrapper(point));
        }
    }
}
