package routing;

/**
 * Receives the answer of a {@link RoutingService#requestRoute} call, in the provider's own model.
 */
public interface OnRoutingCompletedListener<T> {

	void onRoutingSucceeded(T routingResponse, String credentials, RoutingService<T> routingService);

	void onRoutingFailed(String error);
}
