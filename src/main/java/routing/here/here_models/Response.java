/*
 * The body of a HERE answer, holding the list of routes it found.
 */
package routing.here.here_models;

import java.util.List;

public class Response {
	private List<Route> route;

	public List<Route> getRoute() {
		return route;
	}
}
