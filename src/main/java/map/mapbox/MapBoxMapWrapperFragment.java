package map.mapbox;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

import com.mapbox.mapboxsdk.Mapbox;

import gr.iqs.sata_client.R;

import map.MapWrapperMapFragment;

public class MapBoxMapWrapperFragment extends MapWrapperMapFragment {
    private final MapBoxMapFragment fragment = new MapBoxMapFragment();

    /**
     * The SDK takes the access token before any of its map views is made.
     */
    public MapBoxMapWrapperFragment(Context context, String accessToken) {
        Mapbox.getInstance(context, accessToken);
    }

    @Override
    public View getLocationButton() {
        // Works only after the inner fragment's view exists, as with the custom map.
        return fragment.getView().findViewById(R.id.mapBoxMyLocationButton);
    }

    @Override
    public void getMapAsync(OnMapReadyListener onMapReadyListener) {
        fragment.getMapAsync(onMapReadyListener);
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }
}
