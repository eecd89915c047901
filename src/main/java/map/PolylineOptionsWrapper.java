/*
 * Collects LatLng points one at a time and converts them, in insertion order, into a Mapbox
 * PolylineOptions, a custom MTrack, or a Google Maps PolylineOptions. Unlike the polygon wrapper
 * it carries no color, and add does not return the wrapper, so calls cannot be chained.
 */
package map;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.mapquest.android.maps.GeoPoint;

import java.util.ArrayList;

import map.mapbox.MapBoxMapWrapper;

public class PolylineOptionsWrapper {



    private final ArrayList<LatLng> points = new ArrayList<>();

    public void add(LatLng latLng){
        this.points.add(latLng);
    }

    public com.mapbox.mapboxsdk.annotations.PolylineOptions toMapBox(){
        com.mapbox.mapboxsdk.annotations.PolylineOptions polylineOptions =
                new com.mapbox.mapboxsdk.annotations.PolylineOptions();
        for(LatLng p : points){
            polylineOptions.add(MapBoxMapWrapper.fromGoogleLatLng(p));
        }

        return polylineOptions;
    }

    public MTrack toCustomMap(Context context){
        // Copies the points to an array, then builds GeoPoints from latitude and longitude; no
        // color is given to the MTrack.
        LatLng [] p = points.toArray(new LatLng[points.size()]);

        ArrayList<GeoPoint> pnts = new ArrayList<>();
        for(LatLng point : p){
            pnts.add(new GeoPoint(point.latitude, point.longitude));
        }

        MTrack.Builder builder = new MTrack.Builder(context);
        builder.addPoints(pnts);
        MTrack track = builder.build();
        track.setDrawOverlay(false);

        return track;
    }

    public com.google.android.gms.maps.model.PolylineOptions toGoogleMaps( ) {
        com.google.android.gms.maps.model.PolylineOptions polylineOptions =
                new com.google.android.gms.maps.model.PolylineOptions();

        for(LatLng point : points){
            polylineOptions.add(point);
        }

        return polylineOptions;
    }
}
