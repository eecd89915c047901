/*
 * Holds one named area read from JSON, with an encoded polygon string. constructPolygon decodes it
 * into a lat/lng list and a point polygon for containment tests. Both stay null until
 * constructPolygon runs, so contains needs it first.
 */
package misc;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import datacontractserialization.DataContractSerialization;
import datacontractserialization.DataMember;

import java.lang.reflect.Type;
import java.util.List;

public class Area implements JsonDeserializer<Area> {
    @DataMember
    private int ID;
    @DataMember
    private String area_name;
    @DataMember
    private String area_poly;
    @DataMember
    private boolean allow;

    private Polygon polygon;
    private List<LatLng> polyline;

    public boolean isAllow() {
        return allow;
    }

    public void constructPolygon() {
        polyline = PolygonHelper.decodePolygon(this.area_poly);
        polygon = new Polygon();
        // Longitude becomes x and latitude y; contains maps its argument the same way, so both use
        // one coordinate frame.
        for (LatLng latLng : polyline)
            polygon.add(new PointF((float) latLng.longitude, (float) latLng.latitude));
    }

    public boolean contains(LatLng latLng) {
        return polygon.contains2(new PointF((float) latLng.longitude, (float) latLng.latitude));
    }

    public List<LatLng> getPolyline() {
        return polyline;
    }

    @Override
    public Area deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Area area = new Area();
        DataContractSerialization.deserialize(area, json, context);
        return area;
    }
}
