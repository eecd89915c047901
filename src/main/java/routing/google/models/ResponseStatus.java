package routing.google.models;

/**
 * Directions API status strings, named as they are sent.
 */
public enum ResponseStatus {
	OK,
	NOT_FOUND,
	ZERO_RESULTS,
	MAX_WAYPOINTS_EXCEEDED,
	MAX_ROUTE_LENGTH_EXCEEDED,
	INVALID_REQUEST,
	OVER_DAILY_LIMIT,
	OVER_QUERY_LIMIT,
	REQUEST_DENIED,
	UNKNOWN_ERROR
}
