/*
 * A location of a route, held as a MapQuest GeoPoint.
 */
package routing.mapquest.models;

import com.mapquest.android.maps.GeoPoint;

public class LocationIQ {
	public GeoPoint latLng;
}
