package vouchers;

/**
 * The value given to a replacement: the text drawn on the voucher and the value behind it (a
 * String, a Float or Double number, Long or Double millis, a Boolean or a file path).
 */
public class ReplacedValue {
    private String display;
    private Object value;

    public ReplacedValue(String display, Object value) {
        this.display = display;
        this.value = value;
    }

    public String getDisplay() {
        return display;
    }

    public Object getValue() {
        return value;
    }

    public void set(String display, Object value) {
        this.display = display;
        this.value = value;
    }

    public void set(ReplacedValue replacedValue) {
        set(replacedValue.getDisplay(), replacedValue.getValue());
    }
}
