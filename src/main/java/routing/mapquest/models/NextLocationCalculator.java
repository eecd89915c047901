package routing.mapquest.models;

import com.google.android.gms.maps.model.LatLng;

public class NextLocationCalculator 
{
	
	/**
	 * Mean radius in km. Distances passed in must use the same unit.
	 */
	public final double rEarth;	// earth's radius in km
	/**
	 * Threshold on cos(lat2) below which the destination is treated as a pole.
	 */
	public final double epsilon;
	
	public NextLocationCalculator()
	{
		rEarth = 6371.01;
		epsilon = 0.000001;
	}
	
	/**
	 * Convert degrees to radians.
	 * @param deg
	 * @return result in radians
	 */
	double deg2rad(double deg)
	{
		return(deg * Math.PI / 180.0);
	}
	
	/**
	 * Convert radians to degrees.
	 * @param rad
	 * @return result in degrees
	 */
	double rad2deg(double rad)
	{
		return(rad * 180.0 / Math.PI);
	}
	
	/**
	 * Given a starting location(latitude, longitude) with a bearing (degrees from due north)
	 * and a distance (in km), calculate the ending location.
	 * @param from - starting LatLng in degrees
	 * @param startBearing - in degrees from due north clockwise
	 * @param distance - in km
	 * @return final locaton (latitude, longitude) in degrees
	 */
	public LatLng locationWithDistanceAndBearing(LatLng from, double startBearing, double distance)
	{	
		// NOTE:  All internal calculations with angles are in radians.
		// External calculations have degrees for angle and km for length.
		
		double lat1 = deg2rad(from.latitude);
		double lon1 = deg2rad(from.longitude);
		double bearing = deg2rad(startBearing);
		// Angular distance in radians, e.g. 10 km / 6371.01 km ≈ 0.00157 rad.
		double d = distance / rEarth;	// angular distance
		
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(bearing));
		
		double lon2;
		// At or near a pole, cos(lat2) is about zero and the division below would blow up, so the
		// start longitude is kept.
		if (Math.cos(lat2) == 0 || Math.abs(Math.cos(lat2)) < epsilon)
			lon2 = lon1;
		else
			lon2 = (lon1 + Math.asin(Math.sin(bearing) * Math.sin(d) / Math.cos(lat2)) + Math.PI) % (2 * Math.PI) - Math.PI;
		
		return new LatLng(rad2deg(lat2), rad2deg(lon2));
	}
}
