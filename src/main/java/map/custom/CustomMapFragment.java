/*
 * Hosts the custom MapView. onCreateView inflates the layout, prepares storage and the map's
 * preferences, creates the map, wires the my-location button and broadcasts that the map is ready.
 * The fragment is also the MapView's preferences provider: it supplies a map scale, no forced AGPS
 * and null HERE credentials. getMapAsync builds a CustomMapWrapper around the created view and
 * activity and hands it to the caller at once. It releases the previous wrapper, and onDestroyView
 * releases the current one, so only the latest wrapper is left unreleased.
 */
package map.custom;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import gr.iqs.sata_client.R;

import map.MapScale;
import map.MapView;
import map.MapWrapperMapFragment;
import map.Preferences;
import map.Storage;

public class CustomMapFragment extends Fragment implements MapView.MapPreferencesProvider {
    private MapView mapView;
    private CustomMapWrapper mapWrapper;
    /**
     * Time in milliseconds of the last manual view update, as reported through
     * setLastManualViewUpdate.
     */
    private long lastManualUpdate;

    public static CustomMapFragment newInstance() {
        CustomMapFragment fragment = new CustomMapFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_map, container, false);
        // Storage is set up for the activity before the map view is configured and created.
        Storage.InitStorage(getActivity());
        mapView = (MapView) view.findViewById(R.id.customMapView);
        mapView.setMapPreferencesProvider(getActivity(), this);
        if(mapView != null)
            mapView.cleanupBitmaps();
        mapView.setVisibility(View.VISIBLE);
        Preferences preferences = mapView.getPreferences();
        // Map type 0 and a zoom scale factor of 1.0 are set on the preferences before Create runs.
        preferences.setMapType(0);
        preferences.setZoomScaleFactor(1.0f);
        mapView.Create(getActivity());
        // Auto-centre starts off, so the view stays where it is until the button or a caller moves
        // it.
        mapView.setAutoCenter(false);

        // add center to user location button
        View userLocationLayout = view.findViewById(R.id.customMapMyLocationButton);
        userLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView != null) {
                    // Animates to the map view's own latitude and longitude and keeps the current
                    // zoom.
                    double lat = mapView.getLatitude();
                    double lng = mapView.getLongitude();
                    mapView.animateCamera(new LatLng(lat, lng), mapView.getZoom());
                }
            }
        });

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(inflater.getContext());
        // Tells local receivers that the custom map view has been created.
        broadcastManager.sendBroadcast(new Intent("gr.lanleza.client.MAPBOX_MAP_READY_ACTION"));
        return view;
    }

    @Override
    public MapScale createMapScale(MapView mapView, Activity activity) {
        // The scale gets the map view with the fixed arguments 0, 0, 1 and 1; the activity is not
        // used.
        return new MapScale(mapView, 0f, 0f, 1f, 1f);
    }

    @Override
    public void setLastManualViewUpdate(long timeMillis) {
        lastManualUpdate = timeMillis;
    }

    @Override
    public boolean isForceAGPS() {
        // AGPS is never forced for this map.
        return false;
    }

    @Override
    public String getHEREAppId() { return null; }

    @Override
    public String getHEREAppCode() { return null; }

    /**
     * Calls back synchronously with a new wrapper on every call, and releases the one before. It
     * must run after onCreateView, because it needs mapView and getView().
     */
    public void getMapAsync(MapWrapperMapFragment.OnMapReadyListener callback) {
        // Releasing first stops the old wrapper's location updates and client before a new client
        // connects.
        if (mapWrapper != null)
            mapWrapper.release();
        mapWrapper = new CustomMapWrapper(mapView, getView(), getActivity());
        // The callback runs before getMapAsync returns, on the caller's thread.
        callback.onMapReady(mapWrapper);
    }

    @Override
    public void onDestroyView() {
        // Stops the wrapper's location updates once the map's view is gone; nulling the field lets
        // a later getMapAsync skip a second release.
        if (mapWrapper != null) {
            mapWrapper.release();
            mapWrapper = null;
        }
        super.onDestroyView();
    }
}
