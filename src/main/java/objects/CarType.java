package objects;

import java.util.ArrayList;

/**
 * A vehicle type the user can filter by, with the ids of the areas where it may (allow) or may not
 * (reject) be called.
 */
public class CarType {
    private Integer car_id;
    private String name;
    private String image_url;
    private ArrayList<Integer> areas_allow;
    private ArrayList<Integer> areas_reject;

    public CarType(Integer car_id, String name, String image_url, ArrayList<Integer> areas_allow, ArrayList<Integer> areas_reject) {
        this.car_id = car_id;
        this.name = name;
        this.image_url = image_url;
        this.areas_allow = areas_allow;
        this.areas_reject = areas_reject;
    }

    public Integer getCar_id() {
        return car_id;
    }

    public String getName() {
        return name;
    }

    public String getImage_url() {
        return image_url;
    }

    public ArrayList<Integer> getAreas_allow() {
        return areas_allow;
    }

    public ArrayList<Integer> getAreas_reject() {
        return areas_reject;
    }
}
