/*
 * Lists the map UI switches that each backend implements; a backend whose map lacks a control may
 * leave that switch without effect.
 */
package map;

/**
 * Backend-neutral map UI switches.
 */
public abstract class UiSettingsWrapper {
    public abstract void setMyLocationButtonEnabled(boolean enabled);

    public abstract void setZoomControlsEnabled(boolean enabled);

    public abstract void setScrollGesturesEnabled(boolean enabled);

    public abstract void setAllGesturesEnabled(boolean enabled);

    public abstract void setCompassEnabled(boolean enabled);
}
