/*
 * One step of a Directions leg: distance, duration, HTML instruction, start point, maneuver and
 * encoded shape. Fields keep the snake_case JSON keys so Gson can fill them, and the getters
 * rename them.
 */
package routing.google.models;

public class Step {
	private TextValue distance;
	private TextValue duration;
	private String html_instructions;
	private Location start_location;
	private Maneuver maneuver;
	private Polyline polyline;

	public TextValue getDistance() {
		return distance;
	}

	public TextValue getDuration() {
		return duration;
	}

	public String getHtmlInstructions() {
		return html_instructions;
	}

	public Location getStartLocation() {
		return start_location;
	}

	public Maneuver getManeuver() {
		return maneuver;
	}

	public Polyline getPolyline() {
		return polyline;
	}
}
