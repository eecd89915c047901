/*
 * An error attached to a route, given as a message and a numeric code.
 */
package routing.mapquest.models;

public class RouteErrorIQ {
	public String message;
	public int errorCode;
}
