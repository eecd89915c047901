/*
 * One leg of a Directions route, with its distance and duration as text-value pairs and its list
 * of steps.
 */
package routing.google.models;

import java.util.List;

public class Leg {
	private TextValue distance;
	private TextValue duration;
	private List<Step> steps;

	public TextValue getDistance() {
		return distance;
	}

	public TextValue getDuration() {
		return duration;
	}

	public List<Step> getSteps() {
		return steps;
	}
}
