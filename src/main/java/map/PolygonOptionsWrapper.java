/*
 * Collects LatLng vertices and a stroke color through chained add and strokeColor calls, then
 * builds the same polygon for one of three map backends: Mapbox PolygonOptions, a custom MTrack,
 * or Google Maps PolygonOptions. Each conversion reads the stored points in insertion order, so
 * points added after a conversion appear only in later ones.
 */
package map;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.mapquest.android.maps.GeoPoint;

import java.util.ArrayList;

import map.mapbox.MapBoxMapWrapper;

public class PolygonOptionsWrapper {


    private final ArrayList<LatLng> points = new ArrayList<>();
    /**
     * Stays 0 unless strokeColor is called, and that 0 is still passed to every backend.
     */
    private int strokeColor;



    public PolygonOptionsWrapper( ) {
        super();

    }

    /**
     * Appends the points, so it can be called once per point.
     */
    public PolygonOptionsWrapper add(LatLng...points) {
        this.points.addAll(java.util.Arrays.asList(points));
        return this;
    }

    public PolygonOptionsWrapper strokeColor(int color){
        this.strokeColor = color;
        return this;
    }

    public com.mapbox.mapboxsdk.annotations.PolygonOptions toMapBox(){
        com.mapbox.mapboxsdk.annotations.PolygonOptions polygonOptions = new com.mapbox.mapboxsdk.annotations.PolygonOptions();
        for(LatLng latLng : points){
            polygonOptions.add(MapBoxMapWrapper.fromGoogleLatLng(latLng) );
        }

        polygonOptions.strokeColor(strokeColor);
        return polygonOptions;
    }

    public MTrack toCustomMap(Context context){

        ArrayList<GeoPoint> pnts = new ArrayList<>();
        for(LatLng point : points){
            pnts.add(new GeoPoint(point.latitude, point.longitude));
        }

        MTrack.Builder builder = new MTrack.Builder(context);
        builder.addPoints(pnts);
        builder.color(strokeColor);
        MTrack track = builder.build();
        // Set true here, whereas PolylineOptionsWrapper builds its MTrack with false.
        track.setDrawOverlay(true);

        return track;
    }


    public com.google.android.gms.maps.model.PolygonOptions toGoogleMaps( ) {
        com.google.android.gms.maps.model.PolygonOptions polygonOptions =
                new com.google.android.gms.maps.model.PolygonOptions();
        polygonOptions.add(points.toArray(new LatLng[points.size()]));
        polygonOptions.strokeColor(strokeColor);
        return polygonOptions;
    }
}
