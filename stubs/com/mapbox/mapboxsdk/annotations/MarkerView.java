// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.annotations.MarkerView): the map
// renderer can't run here. A marker with opacity and visibility; nothing is drawn, and a hidden one
// has no icon on the map's view to tap or show an info window over.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.RectF;

import mapstub.PlainMapView;

public class MarkerView extends Marker {
    private float alpha = 1f;
    private boolean visible = true;

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public RectF iconOn(PlainMapView view) {
        return visible ? super.iconOn(view) : null;
    }
}
