package routing.google.models;

/**
 * A distance (metres) or duration (seconds) as {"text": .., "value": ..}.
 */
public class TextValue {
	private int value;

	public int getValue() {
		return value;
	}
}
