package routing.google.models;

/**
 * An encoded polyline.
 */
public class Polyline {
	private String points;

	public String getPoints() {
		return points;
	}
}
