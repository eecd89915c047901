/*
 * Exposes an MTrack as a polygon whose visibility is emulated through its color. Hiding sets the
 * track color to 0, while the wanted color is kept in a field and restored when shown again.
 * setStrokeColor on a hidden polygon only stores the color.
 */
package map.custom;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import map.MTrack;
import map.MTrackPoint;
import map.PolygonWrapper;

public class CustomMapPolygonWrapper extends PolygonWrapper {

    private final MTrack track;
    private int color;
    private boolean visible = true;

    public CustomMapPolygonWrapper(MTrack track) {
        this.track = track;
        // Starts from the track's color, so setVisible(true) can restore it even if setStrokeColor
        // was never called.
        this.color = track.getColor();
    }

    @Override
    public void setStrokeColor(int color) {
        this.color = color;
        if (visible)
            track.setColor(color);
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
        track.setColor(visible ? color : 0);
    }

    @Override
    public List<LatLng> getPoints() {
        // The points are copied into a new LatLng list on each call, so changing the list does not
        // affect the track.
        ArrayList<MTrackPoint> pnts = track.getPoints();
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        for(MTrackPoint p : pnts)
            points.add(new LatLng(p.getLat(), p.getLng()));
        return points;
    }

    @Override
    public void remove() {
        track.remove();
    }
}
