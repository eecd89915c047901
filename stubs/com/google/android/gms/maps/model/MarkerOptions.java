// Stand-in for Google Play services' maps model (com.google.android.gms.maps.model.MarkerOptions):
// the Play services host app can't run here. A builder of the marker's settings.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    float alpha = 1.0f;
    private float rotation;
    private String title;
    private String snippet;

    /**
     * A null position is stored here, unlike Play services, which throws IllegalArgumentException
     * for it.
     */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    /**
     * Rotation, title and snippet are kept but never read in this stub, so markers carry none of
     * them.
     */
    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
