package objects;

/**
 * A way the user may have heard of the service, offered when registering.
 */
public class Referrer {
    private String id;
    private String name;

    public Referrer(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
