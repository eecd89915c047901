package map.google;

import android.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import map.MapWrapperMapFragment;

/**
 * Google Maps through Play services' map fragment.
 */
public class GoogleMapWrapperFragment extends MapWrapperMapFragment {
    private final MapFragment fragment = new MapFragment();

    /**
     * Google Maps draws its own my-location button inside its map, so there is no view of ours to
     * move.
     */
    @Override
    public View getLocationButton() {
        return null;
    }

    /**
     * Each call wraps the fragment's one GoogleMap anew, once Play services has it ready.
     */
    @Override
    public void getMapAsync(final OnMapReadyListener onMapReadyListener) {
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                onMapReadyListener.onMapReady(new GoogleMapWrapper(googleMap));
            }
        });
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }
}
