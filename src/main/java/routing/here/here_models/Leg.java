/*
 * One leg of a HERE route, holding its list of maneuvers.
 */
package routing.here.here_models;

import java.util.List;

public class Leg {
	private List<Maneuver> maneuver;

	public List<Maneuver> getManeuver() {
		return maneuver;
	}
}
