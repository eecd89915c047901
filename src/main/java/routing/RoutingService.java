/*
 * Holds pieces shared by routing providers: option enums, coordinate string formatters, a
 * seconds-to-clock formatter and overridable hooks for direction text and response conversion.
 * requestRoute here only records the request options as a Flurry analytics event; it does not
 * produce a route or call the listener.
 */
package routing;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.mapquest.android.maps.GeoPoint;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import routing.mapquest.models.RouteResponseIQ;

/**
 * Common base for the different routing providers
 * 
 */
public class RoutingService<T> {

	public static enum RoutingLanguage {
		// Language-Name
		en, de, es, tr, bg, ro, gr, ar
	};
	
	public static enum RoutingMode
	{
		fastest(0), shortest(1);
		private final int id;
		private RoutingMode(int id)
		{
			this.id = id;
		}
	}

	public static enum RoutingUnitSystem {
		metric, imperial
	}

	protected Gson gson = new Gson();
	
	public enum RoutingAvoid
	{
		HIGHWAYS, TOLLS, FERRIES;
	}

	public void requestRoute(String accessToken, LatLng locationStart, LatLng locationEnd, JSONArray viaLocations,
			boolean avoidMotorways, boolean avoidTolls, boolean avoidFerries, RoutingLanguage lang, RoutingUnitSystem unitSystem, RoutingMode routingMode, OnRoutingCompletedListener<T> listener){
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("start", locationStart.latitude + "," + locationStart.longitude);
		params.put("end", locationEnd.latitude + "," + locationEnd.longitude);
		params.put("avoidMotorway", String.valueOf(avoidMotorways));
		params.put("avoidTolls", String.valueOf(avoidTolls));
		params.put("avoidFerries", String.valueOf(avoidFerries));
		params.put("lang", lang.name());
		params.put("unitSystem", unitSystem.name());
		params.put("routingMode", routingMode.name());
		// The runtime class name is logged, so requests from each subclass can be told apart in
		// the event.
		params.put("service", getClass().getName());
		FlurryAgent.logEvent("RouteRequest", params);
	}

	protected String serializeLatLng(JSONObject latLng) {
		return latLng.optString("lat") + "," + latLng.optString("lng");
	}

	protected static String serializeLatLng(LatLng latLng) {
		return latLng.latitude + "," + latLng.longitude;
	}

	/**
	 * Formats with Locale.US and %f, giving a dot decimal separator and six decimals, for example
	 * longitude 13.4 becomes 13.400000; the LatLng overload of serializeLatLng instead relies on
	 * the default double-to-string output.
	 */
	protected static String serializeLngLat(LatLng latLng) {
		return String.format(Locale.US, "%f,%f", latLng.longitude, latLng.latitude);
	}

	protected static String serializeLngLat(JSONObject latLng) {
		return String.format(Locale.US, "%s,%s", latLng.optString("lng"), latLng.optString("lat"));
	}

	protected void debug(String message)
	{
	}

	public String translateDirection(String direction) {
		return direction;
	}

	/**
	 * The default only casts, so it throws ClassCastException unless T is RouteResponseIQ or a
	 * subtype of it.
	 */
	public RouteResponseIQ convertToBaseRouteResponse(T routingServiceResponse) {
		return (RouteResponseIQ) routingServiceResponse;
	}
	
	/**
	 * Expects a lat,lng string; a missing comma throws ArrayIndexOutOfBoundsException and a bad
	 * number throws NumberFormatException.
	 */
	protected static GeoPoint shapeToGeopoint( String latLng )
	{
		String [] latLngSplitted = latLng.split( "," );
		return new GeoPoint( Double.parseDouble( latLngSplitted[0] ) , Double.parseDouble( latLngSplitted[1] ) );
	}
	
	/**
	 * Splits seconds into hours, minutes and seconds; 3725 gives 1 hour with 125 left, then 2
	 * minutes with 5 left, so 01:02:05. Hours are not capped at 24, and String.format uses the
	 * default locale.
	 */
	public static String formattedTime(int leftSeconds)
	{
		int hours = leftSeconds / 3600;
		leftSeconds -= hours * 3600;
		int minutes = leftSeconds / 60 % 60;
		leftSeconds -= minutes * 60;
		
		//get with up to two digits
		return String.format("%02d:%02d:%02d", hours, minutes, leftSeconds);
	}
}
