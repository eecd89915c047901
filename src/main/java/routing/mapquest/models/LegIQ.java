/*
 * One leg of a route, with its maneuvers and its total time and distance.
 */
package routing.mapquest.models;

import java.util.List;

public class LegIQ {
	public List<ManeuverIQ> maneuvers;
	public int time;
	public float distance;
}
