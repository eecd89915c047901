/*
 * Adapts a Mapbox polygon annotation to the app's PolygonWrapper. Stroke colour changes, showing
 * and hiding, reading the points back as Google LatLngs, and removal all act on the one wrapped
 * Polygon. Visibility is imitated through the stroke colour, so the remembered colour and the
 * visible flag must be kept in step by every method that touches either.
 */
package map.mapbox;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.annotations.Polygon;

import java.util.List;

import map.PolygonWrapper;

public class MapBoxPolygonWrapper extends PolygonWrapper {
    private final Polygon polygon;
    /**
     * Mapbox polygons have no visibility, so hiding one makes its stroke transparent and showing it
     * puts this colour back.
     */
    private int color;
    private boolean visible = true;

    public MapBoxPolygonWrapper(Polygon polygon) {
        this.polygon = polygon;
        // Starts from the polygon's own stroke colour, so a setVisible(true) before any
        // setStrokeColor call restores what Mapbox drew.
        this.color = polygon.getStrokeColor();
    }

    @Override
    public void setStrokeColor(int color) {
        this.color = color;
        // While hidden, only the remembered colour changes; it appears on the next
        // setVisible(true).
        if (visible) {
            polygon.setStrokeColor(color);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
        polygon.setStrokeColor(visible ? color : Color.TRANSPARENT);
    }

    @Override
    public List<LatLng> getPoints() {
        return MapBoxMapWrapper.toGoogleLatLngs(polygon.getPoints());
    }

    @Override
    public void remove() {
        polygon.remove();
    }
}
