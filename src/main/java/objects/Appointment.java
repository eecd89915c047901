/*
 * Holds one appointment's fields exactly as they were given to the constructor. They are exposed
 * through getters only, with no setters, so an instance never changes after it is made.
 */
package objects;

/**
 * A scheduled call as the appointments list holds it. app_status is "1" once processed and "0"
 * while scheduled; lat and lng are kept as the server sends them.
 */
public class Appointment {
    private String id;
    private String date;
    private String pick_address;
    private String address_num;
    /**
     * This is the only numeric field; every other value, coordinates and status included, is kept
     * as text and left to callers to parse.
     */
    private Integer RoadNo;
    private String destination;
    private String note;
    private String lat;
    private String lng;
    private String taxi_num;
    private String app_status;

    /**
     * Arguments are stored without checks, so any of them may be null.
     */
    public Appointment(String id, String date, String pick_address, String address_num, Integer roadNo,
                       String destination, String note, String lat, String lng, String taxi_num, String app_status) {
        this.id = id;
        this.date = date;
        this.pick_address = pick_address;
        this.address_num = address_num;
        this.RoadNo = roadNo;
        this.destination = destination;
        this.note = note;
        this.lat = lat;
        this.lng = lng;
        this.taxi_num = taxi_num;
        this.app_status = app_status;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getPick_address() {
        return pick_address;
    }

    public String getAddress_num() {
        return address_num;
    }

    public Integer getRoadNo() {
        return RoadNo;
    }

    public String getDestination() {
        return destination;
    }

    public String getNote() {
        return note;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getTaxi_num() {
        return taxi_num;
    }

    public String getApp_status() {
        return app_status;
    }
}
