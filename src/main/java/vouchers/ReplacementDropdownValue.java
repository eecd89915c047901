package vouchers;

/**
 * One choice of a dropdown replacement: the text shown and the value kept.
 */
public class ReplacementDropdownValue {
    private String display;
    private Object value;

    public String getDisplay() {
        return display;
    }

    public Object getValue() {
        return value;
    }
}
