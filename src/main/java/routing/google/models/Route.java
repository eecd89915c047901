/*
 * One Directions route, with its bounding box and its list of legs.
 */
package routing.google.models;

import java.util.List;

public class Route {
	private Bounds bounds;
	private List<Leg> legs;

	public Bounds getBounds() {
		return bounds;
	}

	public List<Leg> getLegs() {
		return legs;
	}
}
