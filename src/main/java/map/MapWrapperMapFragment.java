package map;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import map.custom.CustomMapWrapperFragment;

/**
 * The fragment that hosts a map backend and hands out its {@link MapWrapper}.
 */
public abstract class MapWrapperMapFragment {

    public interface OnMapReadyListener {
        void onMapReady(MapWrapper map);
    }

    /**
     * The custom tile map is the one backend in this tree, so every map type gets it.
     */
    public static MapWrapperMapFragment newInstance(Activity activity) {
        return new CustomMapWrapperFragment();
    }

    public abstract View getLocationButton();

    public abstract void getMapAsync(OnMapReadyListener onMapReadyListener);

    public abstract Fragment getFragment();
}
