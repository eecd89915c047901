// Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk.annotations.MarkerView): the map
// renderer can't run here. A marker with opacity and visibility; nothing is drawn.
package com.mapbox.mapboxsdk.annotations;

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
}
