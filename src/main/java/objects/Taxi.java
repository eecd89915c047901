/*
 * Carries one taxi's server data together with the map objects drawn for it. Every field except
 * taxino and driver_phone has a setter, so a stored Taxi can be updated in place. The fields are
 * independent: no setter changes any other field. A caller that changes lat and lng must also set
 * last_coordinate itself, and a new poly string leaves polyline as it was.
 */
package objects;

import com.google.android.gms.maps.model.LatLng;

import map.MapWrapperMarker;
import map.PolylineWrapper;

/**
 * A taxi on the map, nearby or coming to the user. lat and lng are micro-degrees as the server
 * sends them; last_coordinate is the same position in degrees, null when the position is not valid.
 * The polyline, marker and statuses are null where the source does not carry them.
 */
public class Taxi {
    private String taxino;
    /**
     * Micro-degrees divide by 1,000,000 to give degrees, so 37983810 stands for 37.98381. The
     * Integer range easily holds plus or minus 180,000,000.
     */
    private Integer lat;
    private Integer lng;
    private Integer orient;
    private String date;
    private Integer mask;
    private String type;
    private Integer est_time;
    private Long linux_time;
    /**
     * Boxed, so it can be null; unboxing getValid() in a condition would then throw
     * NullPointerException.
     */
    private Boolean valid;
    private String poly;
    private PolylineWrapper polyline;
    private LatLng last_coordinate;
    private MapWrapperMarker marker;
    private Integer call_status;
    private Integer taxi_status;
    private String driver_phone;

    /**
     * Takes 17 values by position, with lat before lng. lat, lng and orient are neighbouring
     * Integers, and so are call_status and taxi_status, so an argument in the wrong place still
     * compiles.
     */
    public Taxi(String taxino, Integer lat, Integer lng, Integer orient, String date, Integer mask, String type,
                Integer est_time, Long linux_time, Boolean valid, String poly, PolylineWrapper polyline,
                LatLng last_coordinate, MapWrapperMarker marker, Integer call_status, Integer taxi_status,
                String driver_phone) {
        this.taxino = taxino;
        this.lat = lat;
        this.lng = lng;
        this.orient = orient;
        this.date = date;
        this.mask = mask;
        this.type = type;
        this.est_time = est_time;
        this.linux_time = linux_time;
        this.valid = valid;
        this.poly = poly;
        this.polyline = polyline;
        this.last_coordinate = last_coordinate;
        this.marker = marker;
        this.call_status = call_status;
        this.taxi_status = taxi_status;
        this.driver_phone = driver_phone;
    }

    public String getTaxino() {
        return taxino;
    }

    public Integer getLat() {
        return lat;
    }

    /**
     * Changes only the micro-degree value; last_coordinate keeps the old position until
     * setLast_coordinate is called.
     */
    public void setLat(Integer lat) {
        this.lat = lat;
    }

    public Integer getLng() {
        return lng;
    }

    public void setLng(Integer lng) {
        this.lng = lng;
    }

    public Integer getOrient() {
        return orient;
    }

    public void setOrient(Integer orient) {
        this.orient = orient;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getMask() {
        return mask;
    }

    public void setMask(Integer mask) {
        this.mask = mask;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getEst_time() {
        return est_time;
    }

    public void setEst_time(Integer est_time) {
        this.est_time = est_time;
    }

    public Long getLinux_time() {
        return linux_time;
    }

    public void setLinux_time(Long linux_time) {
        this.linux_time = linux_time;
    }

    public Boolean getValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public String getPoly() {
        return poly;
    }

    /**
     * Replaces only the string; the PolylineWrapper in polyline is not rebuilt from it.
     */
    public void setPoly(String poly) {
        this.poly = poly;
    }

    public PolylineWrapper getPolyline() {
        return polyline;
    }

    public void setPolyline(PolylineWrapper polyline) {
        this.polyline = polyline;
    }

    public LatLng getLast_coordinate() {
        return last_coordinate;
    }

    /**
     * LatLng cannot be changed, so moving the degree position means passing a new LatLng here.
     */
    public void setLast_coordinate(LatLng last_coordinate) {
        this.last_coordinate = last_coordinate;
    }

    public MapWrapperMarker getMarker() {
        return marker;
    }

    /**
     * Replaces only the reference held here; nothing is done to the previous marker.
     */
    public void setMarker(MapWrapperMarker marker) {
        this.marker = marker;
    }

    public Integer getCall_status() {
        return call_status;
    }

    public void setCall_status(Integer call_status) {
        this.call_status = call_status;
    }

    public Integer getTaxi_status() {
        return taxi_status;
    }

    public void setTaxi_status(Integer taxi_status) {
        this.taxi_status = taxi_status;
    }

    public String getDriver_phone() {
        return driver_phone;
    }
}
