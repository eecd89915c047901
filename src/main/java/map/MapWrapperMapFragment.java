package map;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import map.custom.CustomMapWrapperFragment;
import map.google.GoogleMapWrapperFragment;
import map.mapbox.MapBoxMapWrapperFragment;

/**
 * The fragment that hosts a map backend and hands out its {@link MapWrapper}.
 */
public abstract class MapWrapperMapFragment {

    public interface OnMapReadyListener {
        void onMapReady(MapWrapper map);
    }

    /**
     * The backend of the map type given to {@link MapWrapper#Init}.
     */
    public static MapWrapperMapFragment newInstance(Activity activity) {
        switch (MapWrapper.mapType) {
            case GOOGLE_MAPS:
                return new GoogleMapWrapperFragment();
            case MAPBOX:
                return new MapBoxMapWrapperFragment(activity, MapWrapper.accessToken);
            default:
                return new CustomMapWrapperFragment();
        }
    }

    public abstract View getLocationButton();

    public abstract void getMapAsync(OnMapReadyListener onMapReadyListener);

    public abstract Fragment getFragment();
}
