/*
 * A HERE point, given as a latitude and a longitude in doubles.
 */
package routing.here.here_models;

public class GeoCoordinate {
	private double latitude;
	private double longitude;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
