/*
 * Passes each UI switch straight on to Play services' UiSettings, which has a matching setter for
 * every switch in UiSettingsWrapper.
 */
package map.google;

import com.google.android.gms.maps.UiSettings;

import map.UiSettingsWrapper;

public class GoogleMapUISettings extends UiSettingsWrapper {
    private final UiSettings uiSettings;

    public GoogleMapUISettings(UiSettings uiSettings) {
        this.uiSettings = uiSettings;
    }

    @Override
    public void setMyLocationButtonEnabled(boolean enabled) {
        uiSettings.setMyLocationButtonEnabled(enabled);
    }

    @Override
    public void setZoomControlsEnabled(boolean enabled) {
        uiSettings.setZoomControlsEnabled(enabled);
    }

    @Override
    public void setScrollGesturesEnabled(boolean enabled) {
        uiSettings.setScrollGesturesEnabled(enabled);
    }

    @Override
    public void setAllGesturesEnabled(boolean enabled) {
        // In Play services, this one call turns scroll, zoom, tilt and rotate gestures on or off
        // together.
        uiSettings.setAllGesturesEnabled(enabled);
    }

    @Override
    public void setCompassEnabled(boolean enabled) {
        uiSettings.setCompassEnabled(enabled);
    }
}
