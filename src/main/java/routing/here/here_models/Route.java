/*
 * One HERE route: the box around it, its summary totals and its legs.
 */
package routing.here.here_models;

import java.util.List;

public class Route {
	private BoundingBox boundingBox;
	private Summary summary;
	private List<Leg> leg;

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	public Summary getSummary() {
		return summary;
	}

	public List<Leg> getLeg() {
		return leg;
	}
}
