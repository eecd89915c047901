/*
 * Holds one dispatch centre; all seven fields are set in the constructor and only read afterwards.
 */
package objects;

/**
 * A dispatch centre (city) and the ways to reach it.
 */
public class City {
    private String id;
    private String name;
    private String phone;
    private String email;
    private Boolean support_sms;
    private Boolean support_internet;
    private String contact_url;

    /**
     * The values are positional, and name, phone and email are neighbouring Strings, so a swap
     * compiles unnoticed. The two support flags are boxed and may be null.
     */
    public City(String id, String name, String phone, String email, Boolean support_sms, Boolean support_internet, String contact_url) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.support_sms = support_sms;
        this.support_internet = support_internet;
        this.contact_url = contact_url;
    }

    public String getCityID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getSupport_sms() {
        return support_sms;
    }

    public Boolean getSupport_internet() {
        return support_internet;
    }

    public String getContact_url() {
        return contact_url;
    }
}
