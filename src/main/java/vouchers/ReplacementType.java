package vouchers;

/**
 * The kind of a replacement; the JSON "type" holds these names.
 */
public enum ReplacementType {
    text, number, date, time, dropdown, check, signature, calculated_value
}
