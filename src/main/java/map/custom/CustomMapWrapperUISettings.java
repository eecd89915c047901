package map.custom;

import android.content.Context;
import android.view.View;

import gr.iqs.sata_client.R;

import java.lang.ref.WeakReference;

import map.MapView;
import map.UiSettingsWrapper;

/**
 * UI switches of the custom map: the my-location button of its layout and the map's own
 * gestures. The custom map has no zoom buttons and no compass, so those switches change nothing.
 */
public class CustomMapWrapperUISettings extends UiSettingsWrapper {
    private final WeakReference<Context> context;
    private final MapView mapView;
    private final View mapContainer;

    public CustomMapWrapperUISettings(Context context, MapView mapView, View mapContainer) {
        this.context = new WeakReference<>(context);
        this.mapView = mapView;
        this.mapContainer = mapContainer;
    }

    @Override
    public void setMyLocationButtonEnabled(boolean enabled) {
        View button = mapContainer.findViewById(R.id.customMapMyLocationButton);
        if (button != null)
            button.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setZoomControlsEnabled(boolean enabled) {
    }

    @Override
    public void setScrollGesturesEnabled(boolean enabled) {
        mapView.setScrollGesturesEnabled(enabled);
    }

    @Override
    public void setAllGesturesEnabled(boolean enabled) {
        mapView.setScrollGesturesEnabled(enabled);
        mapView.getPreferences().setZoomingEnabled(enabled);
        mapView.getPreferences().setRotationEnabled(enabled);
    }

    @Override
    public void setCompassEnabled(boolean enabled) {
    }
}
