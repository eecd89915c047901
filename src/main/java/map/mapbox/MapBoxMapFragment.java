/*
 * Inflates a layout that holds the Mapbox MapView and a my-location button, and passes each
 * fragment lifecycle step on to the MapView. The button's visibility is set by a local broadcast
 * that MapWrapperUISettings sends. The receiver is registered in onCreateView and removed in
 * onDestroyView, so it lives exactly as long as the view. getMapAsync is the path from this
 * fragment to a MapBoxMapWrapper.
 */
package map.mapbox;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import gr.iqs.sata_client.R;

import map.MapWrapperMapFragment;

/**
 * The Mapbox SDK's MapView with a my-location button of ours, which MapWrapperUISettings shows and
 * hides by broadcast. The fragment's lifecycle is handed on to the MapView, as the SDK needs.
 */
public class MapBoxMapFragment extends Fragment {
    private MapView mapView;
    private View myLocationButton;
    /**
     * The flag defaults to false, so a broadcast without the extra hides the button.
     */
    private final BroadcastReceiver myLocationButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean enabled = intent.getBooleanExtra(MapWrapperUISettings.MY_LOCATION_BUTTON_ENABLED_KEY, false);
            // This line needs the button view, which exists only between onCreateView and
            // onDestroyView, the same span in which the receiver is registered.
            myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mapbox_map, container, false);
        mapView = (MapView) view.findViewById(R.id.mapBoxMapView);
        // The MapView must get onCreate with the saved state before any other lifecycle call or
        // getMapAsync reaches it.
        mapView.onCreate(savedInstanceState);
        myLocationButton = view.findViewById(R.id.mapBoxMyLocationButton);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click waits for the map through getMapAsync, so a press before the map is
                // ready is handled once the map arrives.
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(MapboxMap mapboxMap) {
                        // Nothing to centre on before the first fix.
                        Location location = mapboxMap.getMyLocation();
                        if (location != null)
                            mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                    }
                });
            }
        });
        // Registered here through the inflater's context and removed through getActivity(). Both
        // reach the one application-wide LocalBroadcastManager.
        LocalBroadcastManager.getInstance(inflater.getContext()).registerReceiver(myLocationButtonReceiver,
                new IntentFilter(MapWrapperUISettings.MY_LOCATION_BUTTON_ENABLED_ACTION));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the way up, the fragment's own step runs first and the MapView follows.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // On the way down, the MapView is paused and stopped before the fragment, the reverse of
        // the start and resume order.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State can be saved when the fragment has no view, and then the MapView is not in use, so
        // the check skips it.
        if (getView() != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The same view check as for saving state keeps the low-memory call away from a MapView
        // that is not in use.
        if (getView() != null)
            mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        // The receiver is removed before the MapView is destroyed, so no broadcast can reach the
        // button while its view is going away.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myLocationButtonReceiver);
        // The MapView is destroyed here, not in onDestroy, because it belongs to the fragment's
        // view and a new one is made by each onCreateView.
        mapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Calls back with a new wrapper on every call; it must run after onCreateView, because it
     * needs the MapView.
     */
    public void getMapAsync(final MapWrapperMapFragment.OnMapReadyListener callback) {
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                // getActivity() is read when the map becomes ready, not when getMapAsync is
                // called; the wrapper uses it for marker options and UI settings.
                callback.onMapReady(new MapBoxMapWrapper(getActivity(), mapView, mapboxMap));
            }
        });
    }
}
