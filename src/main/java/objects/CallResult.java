/*
 * Carries the details of one taxi and its driver for a taken call. The fields are read-only
 * through getters and have no setters, so a changed status needs a new instance.
 */
package objects;

/**
 * A taxi that took the user's call, with its driver; distance is the text shown for it.
 */
public class CallResult {
    private String taxi_no;
    private String plate_no;
    private String taxi_type;
    private String distance;
    /**
     * This is the only numeric value; numbers such as taxi_no, plate_no and driver_id are kept as
     * text.
     */
    private Integer taxi_status;
    private String taxi_call_id;
    /**
     * Image addresses are held only as text; loading the images is left to callers.
     */
    private String driver_image_url;
    private String car_image_url;
    private String driver_fname;
    private String driver_lname;
    private String driver_phone;
    private String driver_id;

    /**
     * Twelve arguments are taken in field order, and most of them are adjacent Strings. A swapped
     * pair still compiles, so callers must match the arguments by position.
     */
    public CallResult(String taxi_no, String plate_no, String taxi_type, String distance, Integer taxi_status,
                      String taxi_call_id, String driver_image_url, String car_image_url, String driver_fname,
                      String driver_lname, String driver_phone, String driver_id) {
        this.taxi_no = taxi_no;
        this.plate_no = plate_no;
        this.taxi_type = taxi_type;
        this.distance = distance;
        this.taxi_status = taxi_status;
        this.taxi_call_id = taxi_call_id;
        this.driver_image_url = driver_image_url;
        this.car_image_url = car_image_url;
        this.driver_fname = driver_fname;
        this.driver_lname = driver_lname;
        this.driver_phone = driver_phone;
        this.driver_id = driver_id;
    }

    public String getTaxi_no() {
        return taxi_no;
    }

    public String getPlate_no() {
        return plate_no;
    }

    public String getTaxi_type() {
        return taxi_type;
    }

    public String getDistance() {
        return distance;
    }

    public Integer getTaxi_status() {
        return taxi_status;
    }

    public String getTaxi_call_id() {
        return taxi_call_id;
    }

    public String getDriver_image_url() {
        return driver_image_url;
    }

    public String getCar_image_url() {
        return car_image_url;
    }

    public String getDriver_fname() {
        return driver_fname;
    }

    public String getDriver_lname() {
        return driver_lname;
    }

    public String getDriver_phone() {
        return driver_phone;
    }

    public String getDriver_id() {
        return driver_id;
    }
}
