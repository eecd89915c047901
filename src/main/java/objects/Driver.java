package objects;

/**
 * A driver of a past call, from one "~"-separated line of the rate reply:
 * id~taxi_num~name~surname~phone.
 */
public class Driver {
    private String id;
    private String taxi_num;
    private String name;
    private String surname;
    private String phone;

    public Driver(String id, String taxi_num, String name, String surname, String phone) {
        this.id = id;
        this.taxi_num = taxi_num;
        this.name = name;
        this.surname = surname;
        this.phone = phone;
    }

    public String getId() {
        return id;
    }

    public String getTaxi_num() {
        return taxi_num;
    }

    /** Name and surname. */
    public String getName() {
        return name + " " + surname;
    }
}
