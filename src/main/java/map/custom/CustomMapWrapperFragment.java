/*
 * Adapts a CustomMapFragment, created along with this object, to the MapWrapperMapFragment
 * interface. Both the location-button lookup and getMapAsync need the inner fragment's view to
 * exist already.
 */
package map.custom;

import android.app.Fragment;
import android.view.View;

import gr.iqs.sata_client.R;

import map.MapWrapperMapFragment;

public class CustomMapWrapperFragment extends MapWrapperMapFragment {
    private final CustomMapFragment fragment = new CustomMapFragment();

    @Override
    public View getLocationButton() {
        return fragment.getView().findViewById(R.id.customMapMyLocationButton);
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
