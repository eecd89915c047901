package routing.mapquest.models;

/**
 * The common route answer that every routing provider is converted into.
 */
public class RouteResponseIQ {
	public RouteIQ route;
	public InfoIQ info;
}
