package routing.here.here_models;

/**
 * A {"key": .., "value": ..} entry of an error answer.
 */
public class AdditionalData {
	private String value;

	public String getValue() {
		return value;
	}
}
