package objects;

/**
 * A way the user may have heard of the service, offered when registering.
 */
public class Referrer {
    private String name;

    public Referrer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
