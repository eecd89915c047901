/*
 * The route's line, as an ordered list of GeoPoints.
 */
package routing.mapquest.models;

import com.mapquest.android.maps.GeoPoint;

import java.util.List;

public class ShapeIQ {
	public List<GeoPoint> shapePoints;
}
