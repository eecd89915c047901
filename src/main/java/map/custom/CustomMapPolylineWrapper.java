/*
 * Exposes an MTrack as a polyline, forwarding width, removal and point reads to the track.
 */
package map.custom;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import map.MTrack;
import map.MTrackPoint;
import map.PolylineWrapper;

public class CustomMapPolylineWrapper extends PolylineWrapper {
    private final MTrack mTrack;
    public CustomMapPolylineWrapper(MTrack mTrack) {
        this.mTrack = mTrack;
    }

    @Override
    public void setWidth(float width) {
        // The width is truncated to an int, so 2.7 becomes 2. A width below 0.01 also sets the
        // color to 0, and a later larger width does not bring that color back.
        mTrack.setSize((int)width);
        if (width < 0.01)
            mTrack.setColor(0);
    }

    @Override
    public void remove() {
        mTrack.remove();
    }

    @Override
    public List<LatLng> getPoints() {
        ArrayList<MTrackPoint> pnts = mTrack.getPoints();
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        for(MTrackPoint p : pnts)
            points.add(new LatLng(p.getLat(), p.getLng()));
        return points;
    }
}
