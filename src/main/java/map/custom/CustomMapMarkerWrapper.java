/*
 * Adapts an MTrackPoint of the custom map to the MapWrapperMarker interface and forwards each call
 * to that point. Removal passes a callback that removes the point to hideInfoWindow. It then
 * broadcasts REMOVE_INFO_WINDOW_HACK, so the CustomMapWrapper's receiver clears the info view
 * placed over the map. Equality compares the wrapped points, so separate wrappers made for the
 * same point match.
 */
package map.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import map.MTrackPoint;
import map.MapWrapperMarker;

public class CustomMapMarkerWrapper extends MapWrapperMarker {

    private final MTrackPoint trackPoint;
    public CustomMapMarkerWrapper(MTrackPoint trackPoint) {
        this.trackPoint = trackPoint;
    }

    @Override
    public void showInfoWindow() {
        trackPoint.showInfoWindow();
    }

    @Override
    public void remove() {
        trackPoint.hideInfoWindow(new Runnable() {
            @Override
            public void run() {
                trackPoint.remove();
            }
        });

        // The context is taken from the point's map, so getMap() must return a map when remove is
        // called.
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(trackPoint.getMap().getContext());
        broadcastManager.sendBroadcast(new Intent(CustomMapWrapper.REMOVE_INFO_WINDOW_HACK));
    }

    @Override
    public void setAlpha(float alpha) {
        trackPoint.setAlpha(alpha);
    }

    @Override
    public void setIcon(Context context, Bitmap bitmap) {
        trackPoint.setIconType(context, bitmap);
    }

    @Override
    public void setVisible(boolean visible) {
        trackPoint.setVisible(visible);
    }

    @Override
    public void setPosition(LatLng latLng) {
        trackPoint.setPosition(latLng);
    }

    @Override
    public LatLng getPosition() {
        // A new LatLng is built on each call from the point's current coordinates.
        return new LatLng(trackPoint.getLat(), trackPoint.getLng());
    }

    @Override
    public boolean equalsToMarker(MapWrapperMarker other) {
        // The cast requires both markers to be CustomMapMarkerWrapper; any other MapWrapperMarker
        // type throws ClassCastException.
        CustomMapMarkerWrapper another = (CustomMapMarkerWrapper)other;
        return trackPoint.equals(another.trackPoint);
    }

    @Override
    public void hideInfoWindow() {
        // An empty callback: only the info window is hidden, and the point stays on the map.
        trackPoint.hideInfoWindow(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
