/*
 * Gathers a route's error, legs, locations, shape, box, totals and road-type flags in public
 * fields. Callers read and write these directly, with no accessors.
 */
package routing.mapquest.models;

import com.mapquest.android.maps.BoundingBox;

import java.util.List;

public class RouteIQ {
	public RouteErrorIQ routeError;
	public List<LegIQ> legs;
	public List<LocationIQ> locations;
	public ShapeIQ shape;
	public BoundingBox boundingBox;
	// km
	public float distance;
	// seconds
	public int time;
	public String formattedTime;
	public boolean noAvoidsInfo;
	public boolean hasFerry;
	public boolean hasHighway;
	public boolean hasTollRoad;
}
