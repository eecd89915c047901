package routing.here.here_models;

/**
 * Gson model of a HERE calculateroute.json answer. An error answer has no "response" but carries
 * its details in "additionalData".
 */
public class HERERoutingResponse {
	private Response response;
	private AdditionalData[] additionalData;

	public Response getResponse() {
		return response;
	}

	public AdditionalData[] getAdditionalData() {
		return additionalData;
	}
}
