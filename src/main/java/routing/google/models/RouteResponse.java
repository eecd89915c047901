package routing.google.models;

/**
 * Gson model of a Directions API answer.
 */
public class RouteResponse {
	private Route[] routes;
	private ResponseStatus status;
	private String error_message;

	public Route[] getRoutes() {
		return routes;
	}

	public ResponseStatus getStatus() {
		return status;
	}

	public String getError_message() {
		return error_message;
	}
}
