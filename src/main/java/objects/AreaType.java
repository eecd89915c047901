package objects;

import map.PolygonWrapper;

/**
 * An area of the car-type rules: its encoded polygon as received, and the polygon drawn for it once
 * there is one.
 */
public class AreaType {
    private Integer area_id;
    private String name;
    private String polygon_string;
    private PolygonWrapper polygon;

    public AreaType(Integer area_id, String name, String polygon_string, PolygonWrapper polygon) {
        this.area_id = area_id;
        this.name = name;
        this.polygon_string = polygon_string;
        this.polygon = polygon;
    }

    public Integer getArea_id() {
        return area_id;
    }

    public String getName() {
        return name;
    }

    public String getPolygon_string() {
        return polygon_string;
    }

    public PolygonWrapper getPolygon() {
        return polygon;
    }

    public void setPolygon(PolygonWrapper polygon) {
        this.polygon = polygon;
    }
}
